/*
 * Handles the app's com.quariza.DOWNLOADMUSIC and com.quariza.STOPMUSIC broadcasts by starting or
 * stopping MusicService, and stores "isPlaying" as "true" whenever it starts playback.
 * isServiceRunning looks up a service by class name among the running services. isAppOnForeground
 * checks the importance of the app's process and reaches the system through MainActivity.
 */
package com.quariza.yjfjp;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * 相关通知处理处理类
 * 
 */

public class MusicReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DbHelper dbHelper = new DbHelper(context);
		Intent audioIntent = new Intent(context, MusicService.class);
		if (intent.getAction().equals("com.quariza.DOWNLOADMUSIC")) {
			// 汇报可以播放音乐了
			if (isServiceRunning(context, "com.quariza.yjfjp.MusicService")) {
				// 如果是在播则先停止
				context.stopService(audioIntent);
				context.startService(audioIntent);
				dbHelper.SaveData("isPlaying", "true");
			} else {
				context.startService(audioIntent);
				dbHelper.SaveData("isPlaying", "true");
			}

		}
		// STOPMUSIC only stops the service; "isPlaying" keeps whatever value the sender stored.
		if (intent.getAction().equals("com.quariza.STOPMUSIC")) {
			context.stopService(audioIntent);// 停止背景音乐
		}
	}

	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) MainActivity
				.getMainActivity().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = MainActivity.getMainActivity().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		boolean isForeground = false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Looks for a process whose name equals the package name and whose importance is
			// foreground; it returns false when the process list is null or no process matches.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isForeground = true;
				break;
			}
		}
		return isForeground;
	}

	public static boolean isServiceRunning(Context ctx, String serviceClassName) {
		final ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager
				.getRunningServices(30);
		boolean isServiceFound = false;
		if (services.size() > 0) {
			for (int i = 0; i < services.size(); i++) {
				if (services.get(i).service.getClassName().equals(
						serviceClassName)) {
					isServiceFound = true;
					break;
				}
			}
		}
		return isServiceFound;
	}
}
