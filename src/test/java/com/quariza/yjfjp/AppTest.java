package com.quariza.yjfjp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher would, and the stand-in music server as a child process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String PORTAL = "https://www.portal.example/";
	static final String INDEX = PORTAL + "index.html";
	static final String PLAYER = PORTAL + "player.html?id=8001";
	static final String NO_NETWORK = "无法访问外部网络，请检查网络链接";
	Application app;
	MainActivity activity;
	ActivityController<? extends Activity> controller;
	private Process server;

	@Before
	public void resetProcessState() {
		// Statics outlive a test in Robolectric's sandbox, as they would outlive an activity.
		app = RuntimeEnvironment.getApplication();
		FuncHelper.mNETWORKSTATE = -2;
		USBReceiver.lstFile.clear();
		// Points musicList back at lstFile, so the two share the one cleared list.
		USBReceiver.musicList = USBReceiver.lstFile;
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// Waits for the process to end so its ports are free for the next test's server.
			server.waitFor();
			server = null;
		}
	}

	void launch() throws Exception {
		// Finds the activity through the manifest's launcher entry, not by name, so a wrong
		// launcher fails here; the cast below still requires MainActivity.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible; the idle after it runs
		// whatever those steps posted.
		controller = Robolectric.buildActivity(launcher, intent).setup();
		activity = (MainActivity) controller.get();
		idle();
	}

	ShadowWebView web() {
		return shadowOf(webView());
	}

	WebView webView() {
		return activity.findViewById(R.id.myWebView);
	}

	boolean press(int keyCode) {
		// Sends only a key down and returns whether the activity consumed it.
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Opens the menu on page, as the MENU key does, and picks item. */
	void menu(String page, String item) {
		webView().loadUrl(page);
		press(KeyEvent.KEYCODE_MENU);
		pick(item);
	}

	void pick(String item) {
		// Matches items by exact text. Clicking runs the dialog's listener, then the looper, so
		// posted work is done when this returns.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(item)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		Assert.fail(item + " is not in the menu");
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs stubs/MusicServer.java on the files of dir until the test ends. */
	void startServer(File dir) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "stubs/MusicServer.java", dir.getPath())
				.redirectErrorStream(true).start();
		// Blocks until the server prints its first line. Because of redirectErrorStream, a startup
		// exception's first line ends up in the message in place of ready.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		if (!"ready".equals(line)) {
			throw new IllegalStateException("music server did not start: " + line);
		}
	}
}
