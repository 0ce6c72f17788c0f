/*
 * Stand-in for the stats server logevent.stats.example, which can't be had here. It listens on
 * 127.0.0.1:80 (stubs/hosts maps the name there) and answers 204 to
 * GET /<appId>.log?event:<name>;timestamp:<ms>;userId:<id>;sessionId:<id>;<k>:<v>;&md5=<hash>
 * when <hash> is the URL-safe, unpadded Base64 of the lowercase hex MD5 of secret + "/" + appId + ".log";
 * else 403. It prints each accepted event with its fields.
 * By hand: java stubs/example/stats/LogEventServer.java <appId> <secret>
 */
package example.stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogEventServer {
	private final String appId;
	private final String md5;
	private final HttpServer server;
	/** The fields of each accepted event, in the order they came. */
	public final List<Map<String, String>> accepted = new CopyOnWriteArrayList<>();

	public LogEventServer(String appId, String secret) throws IOException {
		this.appId = appId;
		this.md5 = Base64.getUrlEncoder().withoutPadding().encodeToString(
				md5Hex(secret + "/" + appId + ".log").getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		int hashAt = query == null ? -1 : query.lastIndexOf("&md5=");
		int status = 403;
		if (exchange.getRequestURI().getPath().equals("/" + appId + ".log") && hashAt >= 0
				&& query.substring(hashAt + 5).equals(md5)) {
			Map<String, String> fields = new LinkedHashMap<>();
			for (String field : query.substring(0, hashAt).split(";")) {
				String[] pair = field.split(":", 2);
				if (pair.length == 2) {
					fields.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
				}
			}
			accepted.add(fields);
			System.out.println("accepted " + appId + ": " + fields);
			status = 204;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static String md5Hex(String string) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		new LogEventServer(args[0], args[1]).start();
		System.out.println("Stats server stand-in on 127.0.0.1:80 for app " + args[0]);
	}
}
