/*
 * Reports whether the device has an active network that is connected or connecting, either as a
 * boolean or as the ONLINE/OFFLINE enum.
 */
package com.welberex.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	public static enum NetworkStatus {
		ONLINE, OFFLINE
	}

	public static NetworkStatus getNetworkStatus(Context context) {
		return isNetworkAvailable(context) ? NetworkStatus.ONLINE
				: NetworkStatus.OFFLINE;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		// When there is no active network the info is null, which counts as offline.
		return activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();
	}
}
