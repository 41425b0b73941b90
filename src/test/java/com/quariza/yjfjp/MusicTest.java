/*
 * Robolectric tests of the app's music: USB-stick tracks played in turn, music resumed at launch,
 * music following the activity on and off screen, and a track picked from the music server,
 * downloaded and played. ShadowMediaPlayer is told to treat chosen paths as one-second media, and
 * every player's shadow is recorded. Robolectric only records startService calls, so the tests
 * take the last start intent and run the service themselves. The download's transfer is held back
 * by swapping AsyncTask's executor.
 */
package com.quariza.yjfjp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Music from a USB stick or the music server, following the screen. */
public class MusicTest extends AppTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	final List<ShadowMediaPlayer> players = new ArrayList<>();
	DbHelper prefs;

	@Before
	public void watchPlayers() {
		prefs = new DbHelper(app);
		// Records players in creation order, so the last entry is the one playing now.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Lets the device's player play file for a second. */
	File playable(File file) {
		// MediaInfo(1000, 0) gives a duration of 1000 ms and no preparation delay, so
		// idleFor(1000) completes the track.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return file;
	}

	File track(File dir, String name) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		return playable(file);
	}

	Intent lastStarted(Class<?> service) {
		Intent intent, last = null;
		// Drains the queue of started services and keeps the latest. If none was started, last
		// stays null and the test fails at the assertion.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			last = intent;
		}
		assertEquals(service.getName(), last.getComponent().getClassName());
		return last;
	}

	/** Plays the system's part: runs the service that the app last asked to start. */
	<T extends Service> ServiceController<T> runStarted(Class<T> service) {
		// Calls onStartCommand with the recorded intent, flags 0 and start id 1.
		return Robolectric.buildService(service, lastStarted(service)).create().startCommand(0, 1);
	}

	void assertMusicStopped() {
		// Each call consumes one stopped-service entry.
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	void assertPlaying(String path) {
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(path), player.getDataSource());
	}

	@Test
	public void usbStickPlaysItsMp3FilesInTurnUntilRemoved() throws Exception {
		File stick = tmp.newFolder();
		track(stick, "a.mp3");
		track(stick, "b.mp3");
		// Not an mp3, so it must stay out of the list.
		Files.write(new File(stick, "notes.txt").toPath(), new byte[] {1});
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		launch();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
		idle();
		assertEquals(stick.getPath(), prefs.GetData("usbPath"));
		List<String> list = USBReceiver.musicList;
		// Compared as sets because directory order is not fixed; the playback checks below follow
		// the list's own order.
		assertEquals(new HashSet<>(Arrays.asList(stick + "/a.mp3", stick + "/b.mp3")), new HashSet<>(list));

		ServiceController<MusicService> music = runStarted(MusicService.class);
		assertPlaying(list.get(0));
		// After one track's length, the completion listener moves on to the second track, and
		// after the next it wraps back to the first.
		idleFor(1000);
		assertPlaying(list.get(1));
		idleFor(1000);
		assertPlaying(list.get(0));

		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(stick)));
		idle();
		assertEquals("", prefs.GetData("usbPath"));
		assertMusicStopped();
		music.destroy();
		// END is the shadow state after release, so onDestroy freed the player.
		assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());

		// A mount whose path does not exist gives the no-stick toast.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(stick, "gone"))));
		idle();
		assertEquals("未发现U盘", ShadowToast.getTextOfLatestToast());

		// A stick with no tracks: playing is marked false and the service is asked to stop.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(tmp.newFolder())));
		idle();
		assertEquals("false", prefs.GetData("isPlaying"));
		assertMusicStopped();
	}

	@Test
	public void launchResumesTheSticksMusicOnlyWhileTheStickIsThere() throws Exception {
		File stick = tmp.newFolder();
		File song = track(stick, "a.mp3");
		prefs.SaveData("isPlaying", "true");
		prefs.SaveData("usbPath", stick.getPath());
		launch();
		runStarted(MusicService.class);
		assertPlaying(song.getPath());

		prefs.SaveData("usbPath", new File(stick, "gone").getPath());
		// A new create whose saved path no longer exists clears the path and the playing flag.
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals("", prefs.GetData("usbPath"));
		assertEquals("false", prefs.GetData("isPlaying"));
	}

	@Test
	public void musicStopsWhenTheAppLeavesTheScreenAndStartsWhenItComesBack() throws Exception {
		launch();
		assertTrue(new MusicReceiver().isAppOnForeground());
		// Discards the starts from launch, so the check after resume sees only the new one.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		controller.pause();
		idle();
		assertMusicStopped();
		controller.resume();
		idle();
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** Picks 背景音乐 in the player page's menu and waits for the list that it fetches. */
	AlertDialog musicList() throws Exception {
		menu(PLAYER, "背景音乐");
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Polls for up to 200 × 50 ms, or 10 s, for a dialog other than the menu; sleeping lets
		// the other thread fetch the list, and idle runs what it posts back.
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == menu; i++) {
			Thread.sleep(50);
			idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Starts the download that the app asked for, and gives back its transfer, held until run. */
	Runnable startDownload() {
		List<Runnable> transfer = new ArrayList<>();
		// Queues each AsyncTask run in transfer instead of running it, so the dialog and
		// notification can be checked mid-download.
		ShadowPausedAsyncTask.overrideExecutor(transfer::add);
		Intent intent = lastStarted(DownLoadService.class);
		// Not sticky: a process killed mid-download is not restarted with a null intent.
		assertEquals(Service.START_NOT_STICKY,
				Robolectric.buildService(DownLoadService.class, intent).create().get().onStartCommand(intent, 0, 1));
		idle();
		return transfer.get(0);
	}

	@Test
	public void backgroundMusicDownloadsAndPlaysThePickedTrack() throws Exception {
		File served = tmp.newFolder();
		// 10000 bytes of 7, so the copy can be compared byte for byte.
		byte[] bytes = new byte[10000];
		Arrays.fill(bytes, (byte) 7);
		Files.write(new File(served, "晨曲 1.mp3").toPath(), bytes);
		// Registered as playable before it exists, because MusicService plays that very path.
		File bg = playable(new File(DownLoadService.fileRootPath + DownLoadService.fileDownPath + "bg.mp3"));
		startServer(served);
		launch();
		AlertDialog list = musicList();
		assertEquals("选择音乐", shadowOf(list).getTitle());
		// The server's track, followed by 无, which turns the music off.
		assertArrayEquals(new CharSequence[] {"晨曲 1.mp3", "无"}, shadowOf(list).getItems());
		pick("晨曲 1.mp3");
		assertEquals("开始下载音乐：晨曲 1.mp3", ShadowToast.getTextOfLatestToast());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Runnable transfer = startDownload();
		// One notification while the transfer is pending; after success none are left.
		assertEquals(1, shadowOf(notifications).size());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("正在下载：晨曲 1.mp3", shadowOf(progress).getMessage());
		transfer.run();
		idle();
		assertArrayEquals(bytes, Files.readAllBytes(bg.toPath()));
		assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(notifications).size());
		assertFalse(progress.isShowing());
		assertEquals(100, progress.getProgress());
		assertEquals("晨曲 1.mp3", prefs.GetData("musicName"));
		runStarted(MusicService.class);
		assertPlaying(bg.getPath());

		// Once a track is saved, the list's title names it.
		assertEquals("当前播放:晨曲 1.mp3", shadowOf(musicList()).getTitle());
		pick("无");
		assertMusicStopped();
		assertEquals("", prefs.GetData("musicName"));
	}

	@Test
	public void unreachableMusicServerIsReported() throws Exception {
		File served = tmp.newFolder();
		Files.write(new File(served, "a.mp3").toPath(), new byte[] {1});
		startServer(served);
		launch();
		musicList();
		// Stopped after the list is shown, so the pick succeeds but the transfer cannot connect.
		stopServer();
		pick("a.mp3");
		File dir = new File(DownLoadService.fileRootPath + DownLoadService.fileDownPath);
		Runnable transfer = startDownload();
		// What an earlier transfer cut off midway left behind.
		Files.write(new File(dir, "download.tmp").toPath(), new byte[] {1});
		transfer.run();
		idle();
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		// A failed transfer leaves no bg.mp3, even with a partial download.tmp present.
		assertFalse(new File(dir, "bg.mp3").exists());
		assertEquals("", prefs.GetData("musicName"));

		// The ping now fails, so the item only reports no network.
		menu(PLAYER, "背景音乐");
		assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
	}
}
