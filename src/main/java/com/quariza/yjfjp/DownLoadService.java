/*
 * Downloads one audio file from the URL in the "downUrl" start extra and stores it as
 * media/music/bg.mp3 on external storage. onStartCommand passes the URL to DownLoadFiles, which
 * deletes any existing bg.mp3 and then runs an AsyncTask. The task streams the data into
 * download.tmp and reports progress to a notification and to MainActivity.downLoadProgressHandler.
 * When the task ends, it renames the temporary file, saves the track name under "musicName",
 * broadcasts com.quariza.DOWNLOADMUSIC whether or not the download succeeded, and stops the
 * service.
 */
package com.quariza.yjfjp;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * 下载音乐文件
 * 
 */

public class DownLoadService extends Service {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * These are Message.what codes for MainActivity.downLoadProgressHandler: SHOW carries the
	 * track name, UPDATE carries the percent as an Integer, and CLOSE has no payload.
	 */
	public static final int SHOW_DOWNPROG = 1;
	public static final int UPDATE_DOWNPROG = 2;
	public static final int CLOSE_DOWNPROG = 3;
	protected int fileSize;
	protected int downloadedSize;
	protected String fileName = "";
	protected String fileNametemp = "";
	protected String urlStr = "";
	protected String MusicName = "";
	// 通知栏
	protected static NotificationManager mNotifyManager;
	/**
	 * The notification objects are static and are replaced on each DownLoadFiles call; every
	 * update and the final cancel use the same id, notifiID.
	 */
	protected static NotificationCompat.Builder mBuilder;
	protected static final int notifiID = 0;

	protected static final String fileRootPath = Environment
			.getExternalStorageDirectory() + File.separator;
	protected static final String fileDownPath = "media/music/";
	protected static final String TAG = DownLoadService.class.getSimpleName();
	protected File downloaddir;
	protected File downloadfile;
	protected File downloadfiletemp;
	protected DbHelper dbHelper;

	@Override
	public void onCreate() {
		// DbHelper is built on MainActivity's context, so MainActivity.getMainActivity() must
		// return a live instance when the service is created.
		dbHelper = new DbHelper(MainActivity.getMainActivity());
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY, the system does not restart the service after its process is
		// killed unless a new start intent arrives.
		urlStr = (String) intent.getExtras().get("downUrl");
		DownLoadFiles(urlStr);
		return START_NOT_STICKY;
	}

	/**
	 * 下载文件
	 * 
	 * @param downloadUrl
	 */
	protected void DownLoadFiles(String downloadUrl) {
		// MusicName is the decoded text after the last "/" of the URL; it is saved under "musicName"
		// once the download ends, as "" if it failed.
		MusicName = URLDecoder.decode(downloadUrl.substring(
				downloadUrl.lastIndexOf("/") + 1));
		fileName = "bg.mp3";
		fileNametemp = "download.tmp";
		downloaddir = new File(fileRootPath + fileDownPath);
		downloadfile = new File(fileRootPath + fileDownPath + fileName);
		downloadfiletemp = new File(fileRootPath + fileDownPath + fileNametemp);
		if (!downloaddir.exists())
			downloaddir.mkdirs();
		// An existing bg.mp3 is renamed to a millisecond-timestamp name and then deleted, so no
		// file is left under bg.mp3 while the new one downloads.
		if (downloadfile.exists()) {
			File file = new File(fileRootPath + fileDownPath
					+ System.currentTimeMillis());
			downloadfile.renameTo(file);
			file.delete();// 删除旧文件
		}
		mNotifyManager = (NotificationManager) MainActivity.getMainActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(MainActivity.getMainActivity());
		mBuilder.setContentTitle("下载背景音乐").setContentText("正在下载...")
				.setProgress(100, 0, false)
				.setSmallIcon(android.R.drawable.stat_sys_download);
		new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				mBuilder.setTicker("下载背景音乐").setProgress(100, 0, false);
				mNotifyManager.notify(notifiID, mBuilder.build());
				// 通知主界面
				Message msg = new Message();
				msg.what = SHOW_DOWNPROG;
				msg.obj = MusicName;
				MainActivity.downLoadProgressHandler.sendMessage(msg);
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// values[0] is the byte count so far, and the +1L makes the arithmetic long so
				// that *100 cannot overflow an int. For example, with fileSize 8192 and 4096 bytes
				// read, (4096 + 1) * 100 / 8192 gives 50.
				int percent = (int) ((values[0] + 1L) * 100 / fileSize);
				mBuilder.setProgress(100, percent, false).setContentText(
						"已下载" + percent + "%");
				// 通知主界面
				Message msg = new Message();
				msg.what = UPDATE_DOWNPROG;
				msg.obj = percent;
				MainActivity.downLoadProgressHandler.sendMessage(msg);
				mNotifyManager.notify(notifiID, mBuilder.build());
				super.onProgressUpdate(values);
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					fileName = "bg.mp3";
					URL myUrl = new URL(params[0]);
					URLConnection conn = myUrl.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					// A positive length is required because onProgressUpdate divides by fileSize;
					// an unknown length (-1) stops before any file is opened.
					fileSize = conn.getContentLength();
					if (fileSize <= 0)
						throw new RuntimeException("无法获知文件大小");
					if (is == null)
						throw new RuntimeException("Stream is Null");
					if (!downloaddir.exists())
						downloaddir.mkdirs();
					FileOutputStream fos = new FileOutputStream(
							downloadfiletemp);
					byte buf[] = new byte[4 * 1024];
					int numread;
					downloadedSize = 0;
					// Each read of up to 4 KB calls publishProgress, so onProgressUpdate runs on
					// the main thread once per chunk.
					while ((numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						downloadedSize += numread;
						publishProgress(downloadedSize);
					}
					try {
						is.close();
						fos.close();
					} catch (Exception ex) {
					}
					return "下载成功";
				} catch (Exception ex) {
					ex.printStackTrace();
					// 下载失败：丢弃不完整的文件，不保存曲名
					downloadfiletemp.delete();
					MusicName = "";
					return "下载失败";
				}
			}

			@Override
			protected void onPostExecute(String s) {
				// After a failure the temp file has already been deleted, so nothing is renamed
				// and bg.mp3 stays absent, because it was removed before the download started.
				if (downloadfiletemp.exists())
					downloadfiletemp.renameTo(downloadfile);
				Toast.makeText(DownLoadService.this, s, Toast.LENGTH_SHORT)
						.show();
				// 删除通知
				mBuilder.setContentText(s).setProgress(100, 0, false);
				mNotifyManager.cancel(notifiID);
				// 通知主界面关闭下载进度
				Message msg = new Message();
				msg.what = CLOSE_DOWNPROG;
				MainActivity.downLoadProgressHandler.sendMessage(msg);
				// 通知播放
				Intent intents = new Intent();
				intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intents.setAction("com.quariza.DOWNLOADMUSIC");
				// "musicName" is committed before the broadcast is sent; after a failure it holds
				// "".
				dbHelper.SaveData("musicName", MusicName);
				sendBroadcast(intents);
				stopSelf();// 关闭自身
				super.onPostExecute(s);
			}
		}.execute(downloadUrl);
	}
}
