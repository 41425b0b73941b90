/*
 * Checks the first screen. With a network, launch loads the portal index. Without one, the
 * connecting page shows until a connectivity broadcast reports a network, and then INDEX loads.
 */
package com.quariza.yjfjp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The launcher start, online and offline, and the reconnect. */
public class StartTest extends AppTest {
	@Test
	public void onlineStartOpensThePortal() throws Exception {
		launch();
		assertEquals(INDEX, web().getLastLoadedUrl());
	}

	@Test
	public void offlineStartShowsConnectingUntilTheNetworkReturns() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what no connection looks like to the app.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		idleFor(3000);
		assertEquals("file:///android_asset/web/connecting.html", web().getLastLoadedUrl());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// 1.5 s is the period of the check that reads mNETWORKSTATE.
		idleFor(1500);
		assertEquals(INDEX, web().getLastLoadedUrl());
	}
}
