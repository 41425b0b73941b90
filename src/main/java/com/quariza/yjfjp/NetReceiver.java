/*
 * Copies the new network state into FuncHelper.mNETWORKSTATE on each connectivity change and
 * ignores every other broadcast.
 */
package com.quariza.yjfjp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * 网络变化广播接收器
 * 
 */

public class NetReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// MainActivity's 1.5 s check reloads the portal from this value.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			FuncHelper.mNETWORKSTATE = NetUtil.getNetWorkState(context);
		}
	}
}
