/*
 * Reacts to storage mount and removal broadcasts. On mount, it lists the .mp3 files directly under
 * the mounted path into the static lists and broadcasts com.quariza.DOWNLOADMUSIC to start
 * playback, or sends STOPMUSIC if it finds none. On removal, it clears the saved USB path, sets
 * isPlaying to "false" and broadcasts STOPMUSIC. Other code sees this state through the static
 * fields and the DbHelper keys "usbPath" and "isPlaying".
 */
package com.quariza.yjfjp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * USB检测广播接收器
 * 
 */

public class USBReceiver extends BroadcastReceiver {
	static final String TAG = USBReceiver.class.getSimpleName();
	// 文件路径
	public static List<String> lstFile = new ArrayList<String>();
	// 音乐列表
	public static List<String> musicList = new ArrayList<String>();
	// USB路径
	public static String USBPath = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		DbHelper dbHelper = new DbHelper(MainActivity.getMainActivity());
		switch (intent.getAction()) {
		case Intent.ACTION_MEDIA_MOUNTED:
			// U盘插入执行
			lstFile.clear();
			File folder = new File(intent.getData().getPath() + "/"); // 创建指向该目录的文件变量
			USBPath = intent.getData().getPath() + "/";
			if (!folder.exists()) {
				Toast.makeText(MainActivity.getMainActivity(), "未发现U盘",
						Toast.LENGTH_LONG).show();
				break;
			} else {
				dbHelper.SaveData("usbPath", intent.getData().getPath());
				GetFiles(intent.getData().getPath(), "mp3", false);
				if (!lstFile.isEmpty()) {
					Log.e("playMusic", lstFile.size() + "条音乐");
					// musicList becomes the same list object as lstFile, not a copy, so the next
					// lstFile.clear() also empties musicList.
					musicList = lstFile;
					Intent intents = new Intent();
					dbHelper.SaveData("isPlaying", "true");
					intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intents.setAction("com.quariza.DOWNLOADMUSIC");
					MainActivity.getMainActivity().sendBroadcast(intents);
				} else {
					dbHelper.SaveData("usbPath", "");
					dbHelper.SaveData("isPlaying", "false");
					Intent intents = new Intent();
					intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intents.setAction("com.quariza.STOPMUSIC");
					MainActivity.getMainActivity().sendBroadcast(intents);
					try {
						// Blocks the thread that runs onReceive for 5 seconds after the stop
						// broadcast is sent.
						Thread.sleep(5000);
					} catch (Exception ex) {
					}
				}
			}
			break;
		case Intent.ACTION_MEDIA_REMOVED:
			// U盘移去执行
			dbHelper.SaveData("usbPath", "");
			dbHelper.SaveData("isPlaying", "false");
			// 发送停止广播
			Intent intents = new Intent();
			intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intents.setAction("com.quariza.STOPMUSIC");
			MainActivity.getMainActivity().sendBroadcast(intents);

			break;
		}
	}

	/**
	 * 
	 * @param path
	 * @param Extension
	 * @param IsIterative
	 *            是否列出所有子目录
	 */
	public static void GetFiles(String path, String Extension, boolean IsIterative) {
		try{
		// Only the direct children of the path are listed. For a path that is not a readable
		// directory, listFiles returns null, the resulting exception is caught and logged, and
		// lstFile is left unchanged.
		File[] files = new File(path).listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			Log.e(TAG + "->getfile", files[i].getPath());

			if (f.isFile()) {
				// The match ignores case: with Extension "mp3", "Song.MP3" matches but "a.mp3x"
				// does not.
				if (f.getName().toLowerCase().endsWith("." + Extension)) // 判断扩展名
				{
					lstFile.add(f.getPath());
				}
			}
		}
		}catch(Exception ex)
		{
			Log.e(TAG + "->GetFiles", ex.getMessage());
		}
	}
}
