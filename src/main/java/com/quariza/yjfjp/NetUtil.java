/*
 * Maps the active network connection to one of the four int codes below. It returns -1 when there
 * is no network or the network is not connected; otherwise it returns the code for Wi-Fi, Ethernet
 * or mobile.
 */
package com.quariza.yjfjp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * 获取网络情况
 * 
 */

public class NetUtil {
	public final static int mNETWORK_NONE = -1;

	public final static int mNETWORK_MOBILE = 0;

	public final static int mNETWORK_WIFI = 1;
	
	public final static int mNETWORK_ETHERNET = 2;

	public static int getNetWorkState(Context context) {
		int netType = mNETWORK_NONE;
		try {
			ConnectivityManager cm;
			cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active, and that case is
			// handled the same as a disconnected network.
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnected()) {
				return mNETWORK_NONE;
			}

			// A connected network of any other type leaves netType at mNETWORK_NONE, the same
			// result as having no connection.
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				netType = mNETWORK_WIFI;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				netType = mNETWORK_ETHERNET;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				netType = mNETWORK_MOBILE;
			}
		} catch (Exception ex) {
			Log.e(NetUtil.class.getSimpleName(), "err" + ex.getMessage());
			// An error reads the same as having no connection.
			netType = mNETWORK_NONE;
		}
		return netType;
	}
}
