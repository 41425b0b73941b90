/*
 * Plays background music as a started service, and every start drops whatever was playing. When a
 * USB path is saved and USBReceiver.musicList is not empty, it plays the stick's tracks one after
 * another and wraps around to the first. Otherwise it loops the downloaded bg.mp3, if a music name
 * is saved and the file exists. With neither, or when playback fails, the service stops itself.
 */
package com.quariza.yjfjp;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * 背景音乐播放服务：U盘里的音乐依次循环播放，否则循环播放下载的背景音乐
 * 
 */

public class MusicService extends Service {
	static final String TAG = MusicService.class.getSimpleName();
	private MediaPlayer mediaPlayer;
	/**
	 * Position in USBReceiver.musicList of the current track; it is reset to 0 on each start that
	 * picks the stick.
	 */
	private int index;

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 每次启动都重新开始播放
		release();
		DbHelper dbHelper = new DbHelper(this);
		File bgFile = new File(DownLoadService.fileRootPath + DownLoadService.fileDownPath + "bg.mp3");
		if (!TextUtils.isEmpty(dbHelper.GetData("usbPath")) && !USBReceiver.musicList.isEmpty()) {
			index = 0;
			play(USBReceiver.musicList.get(index), false);
		} else if (!TextUtils.isEmpty(dbHelper.GetData("musicName")) && bgFile.exists()) {
			play(bgFile.getPath(), true);
		} else {
			stopSelf();
		}
		// Not restarted after the process is killed; music resumes only through a new startService
		// call.
		return START_NOT_STICKY;
	}

	private void play(String path, boolean looping) {
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setLooping(looping);
			if (!looping) {
				// U盘音乐播完一首接下一首，最后一首后回到第一首
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						release();
						// Wraps around: with two tracks, index goes 0, 1, 0.
						index = (index + 1) % USBReceiver.musicList.size();
						play(USBReceiver.musicList.get(index), false);
					}
				});
			}
			// prepare is synchronous, so start runs only on a ready source. A bad path throws here
			// and ends in the catch.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception ex) {
			Log.e(TAG, "无法播放" + path + ": " + ex.getMessage());
			release();
			stopSelf();
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Nulled so that a later release, from a new start or from onDestroy, skips the freed
			// player.
			mediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}
}
