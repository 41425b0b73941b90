package com.quariza.yjfjp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

/** The portal screen driven by the remote: login id, page feedback, keys, menus, exit, keyboard. */
public class PortalTest extends AppTest {
	static final String ERROR_PAGE = "file:///android_asset/web/error.html";
	static final String FOCUS = "javascript:(function(){var username = document.getElementById('playName').focus();})()";
	static final String PLAY = "javascript:(function(){playPage();})()";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	boolean softInputVisible() {
		return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.isSoftInputVisible();
	}

	@Test
	public void loginIdCookieOpensThePlayerOnTheNextStart() throws Exception {
		launch();
		CookieManager.getInstance().setCookie(INDEX, "lang=zh");
		CookieManager.getInstance().setCookie(INDEX, "id=8001");
		CookieManager.getInstance().setCookie(INDEX, "theme=dark");
		// Stands in for the page moving to the player after login. From the three cookies, the app
		// must keep id=8001 and open PLAYER on the second launch.
		web().getWebViewClient().shouldOverrideUrlLoading(webView(), PORTAL + "player.html");
		launch();
		assertEquals(PLAYER, web().getLastLoadedUrl());
	}

	@Test
	public void pageLoadShowsLoadingFocusesTheIdAndErrorsOpenTheErrorPage() throws Exception {
		launch();
		WebViewClient client = web().getWebViewClient();
		// Starting a load shows the loading dialog; finishing hides it and injects FOCUS.
		client.onPageStarted(webView(), INDEX, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		client.onPageFinished(webView(), INDEX);
		assertFalse(loading.isShowing());
		assertEquals(FOCUS, web().getLastLoadedUrl());
		// The keyboard shows only after a delay of up to a second.
		idleFor(1000);
		assertTrue(softInputVisible());

		// The toast joins the code and the description with "--".
		client.onReceivedError(webView(), -2, "net::ERR_NAME_NOT_RESOLVED", INDEX);
		idle();
		assertEquals(ERROR_PAGE, web().getLastLoadedUrl());
		assertEquals("-2--net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remoteKeysTypeIntoTheIdFieldOnIndexOnly() throws Exception {
		launch();
		String field = "javascript:(function(){var txt=document.getElementById('playName');";
		// KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_0 + digit is that digit's key. On
		// INDEX each one is appended to playName.
		for (int digit = 0; digit <= 9; digit++) {
			webView().loadUrl(INDEX);
			assertTrue(press(KeyEvent.KEYCODE_0 + digit));
			assertEquals(field + "txt.value+='" + digit + "';})()", web().getLastLoadedUrl());
		}
		webView().loadUrl(INDEX);
		press(KeyEvent.KEYCODE_PERIOD);
		assertEquals(field + "txt.value+='.';})()", web().getLastLoadedUrl());
		webView().loadUrl(INDEX);
		press(KeyEvent.KEYCODE_DEL);
		// The DEL script has a space after the field prefix, and the match must keep it.
		assertEquals(field + " txt.value=txt.value.substr(0,txt.value.length-1);})()",
				web().getLastLoadedUrl());
		webView().loadUrl(INDEX);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(PLAY, web().getLastLoadedUrl());

		// On other pages keys pass through: no script is loaded and the focused view still
		// receives them.
		webView().loadUrl(PLAYER);
		List<Integer> reached = new ArrayList<>();
		// Robolectric's WebView takes no focus: the page's parent stands in as the focused view.
		View focused = activity.findViewById(android.R.id.content);
		focused.setFocusable(true);
		focused.requestFocus();
		focused.setOnKeyListener((view, keyCode, event) -> reached.add(keyCode));
		press(KeyEvent.KEYCODE_5);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_DOWN), reached);
		assertEquals(PLAYER, web().getLastLoadedUrl());
	}

	@Test
	public void indexMenuFocusesRefreshesAndStartsTheLogin() throws Exception {
		// An empty directory, since the server is needed here only for the ping.
		startServer(tmp.newFolder());
		launch();
		webView().loadUrl(INDEX);
		press(KeyEvent.KEYCODE_MENU);
		assertArrayEquals(new CharSequence[] {"输入用户名", "刷新", "开始登陆", "取消"},
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		pick("输入用户名");
		assertEquals(FOCUS, web().getLastLoadedUrl());
		assertTrue(softInputVisible());
		// Refresh on an index URL with a query loads the bare INDEX.
		menu(INDEX + "?from=menu", "刷新");
		assertEquals(INDEX, web().getLastLoadedUrl());
		menu(INDEX, "开始登陆");
		assertEquals(PLAY, web().getLastLoadedUrl());
	}

	@Test
	public void otherMenuRefreshesLogsInAndSizesTheText() throws Exception {
		startServer(tmp.newFolder());
		launch();
		menu(ERROR_PAGE, "刷新");
		assertEquals(INDEX, web().getLastLoadedUrl());
		menu(PLAYER, "刷新");
		// On the player page refresh calls reload and loads no new URL.
		assertEquals(1, web().getReloadInvocations());
		menu(PLAYER, "登陆");
		assertEquals(INDEX, web().getLastLoadedUrl());
		String[] sizes = {"超大号字体", "大号字体", "普通字体", "小号字体", "超小号字体"};
		// Zoom percentages, paired by index with the size names.
		int[] zooms = {200, 150, 100, 75, 50};
		for (int i = 0; i < sizes.length; i++) {
			menu(PLAYER, "设置字体大小");
			pick(sizes[i]);
			assertEquals(zooms[i], webView().getSettings().getTextZoom());
		}
		menu(PLAYER, "取消");
		assertEquals(PLAYER, web().getLastLoadedUrl());

		// Without the server the ping fails: refresh only toasts, and login stays on the current
		// page.
		stopServer();
		menu(ERROR_PAGE, "刷新");
		assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
		assertEquals(ERROR_PAGE, web().getLastLoadedUrl());
		menu(PLAYER, "登陆");
		assertEquals(PLAYER, web().getLastLoadedUrl());
	}

	@Test
	public void backTwiceWithinTwoSecondsStopsTheMusicAndExits() throws Exception {
		launch();
		assertTrue(press(KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// 2100 ms is past the two-second window, so this BACK counts as a first press again and
		// shows a second toast.
		idleFor(2100);
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(2, ShadowToast.shownToastCount());

		// Turns System.exit into a SecurityException so the test outlives the exit. The empty
		// checkPermission lets the manager be set back to null.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			press(KeyEvent.KEYCODE_BACK);
			fail("the second BACK did not exit");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The stop-music broadcast goes out before the exit.
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.quariza.STOPMUSIC", last.getAction());
	}

	@Test
	public void pageKeepsToThePartTheKeyboardLeavesVisible() throws Exception {
		launch();
		View page = webView();
		int whole = page.getRootView().getHeight();
		// Robolectric reports the display's size as the window's visible part: the keyboard shows.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(whole - 200);
		// The layout pass fires the global layout listener on the next idle.
		page.getRootView().requestLayout();
		idle();
		assertEquals(whole - 200, page.getLayoutParams().height);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(whole);
		page.getRootView().requestLayout();
		idle();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().height);
	}
}
