package com.quariza.yjfjp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher would, and the stand-in music server as a child process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String PORTAL = "https://www.portal.example/";
	Application app;
	MainActivity activity;
	private Process server;

	@Before
	public void resetProcessState() {
		// Statics outlive a test in Robolectric's sandbox, as they would outlive an activity.
		app = RuntimeEnvironment.getApplication();
		FuncHelper.mNETWORKSTATE = -2;
		USBReceiver.lstFile.clear();
		USBReceiver.musicList = USBReceiver.lstFile;
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	MainActivity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
		idle();
		return activity;
	}

	ShadowWebView web() {
		return shadowOf((WebView) activity.findViewById(R.id.myWebView));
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
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		if (!"ready".equals(line)) {
			throw new IllegalStateException("music server did not start: " + line);
		}
	}
}
