/*
 * Checks the version-check dialog and the points shop. Tests change the installed versionCode or
 * save a newer AppVersion, then watch for NewVersionDialog on home and on the user page, including
 * the forced case where back presses close the app. Other tests check that system settings survive
 * an unparseable reply, follow home through PointShopActivity to the credit shop page, and send
 * each page link through the WebView client.
 */
package com.renrebex.papersclientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renrebex.papersclientandroid.activity.CreditActivity;
import com.renrebex.papersclientandroid.activity.LoginActivity;
import com.renrebex.papersclientandroid.activity.MainActivity;
import com.renrebex.papersclientandroid.activity.PointShopActivity;
import com.renrebex.papersclientandroid.activity.UserHomeActivity;
import com.renrebex.papersclientandroid.modle.AppVersion;
import com.renrebex.papersclientandroid.modle.SystemParams;
import com.renrebex.papersclientandroid.operation.GetSystemParams;
import com.renrebex.papersclientandroid.tools.NewVersionDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VersionShopTest extends JobTest {

	private NewVersionDialog versionDialog() {
		// The latest dialog can be an earlier one, so the wait requires both the type and a
		// showing window.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof NewVersionDialog && ShadowDialog.getLatestDialog().isShowing());
		return (NewVersionDialog) ShadowDialog.getLatestDialog();
	}

	private void idleFor(long ms) {
		// Waits by wall-clock time through waitUntil, so the same polling that other waits rely on
		// keeps running for the whole period.
		long end = System.currentTimeMillis() + ms;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void homeScreenOffersTheNewerVersion() {
		start(MainActivity.class);
		NewVersionDialog dialog = versionDialog();
		assertTrue(MainActivity.mIsUpdate);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());
	}

	@Test
	public void upgradeOpensTheVersionUrlAndCancelCloses() {
		MainActivity main = start(MainActivity.class);
		NewVersionDialog dialog = versionDialog();
		while (next(main) != null) ;
		dialog.findViewById(R.id.btn_upgrade).performClick();
		Intent view = next(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/papers-2.apk", view.getDataString());
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sameVersionShowsNothingAndCheckSaysLatest() {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// An installed versionCode of 2 matches the offered version. The 1500 ms wait gives the
		// check time to answer and show nothing, and a manual check then toasts that this is the
		// latest version.
		info.versionCode = 2;
		start(MainActivity.class);
		UserHomeActivity home = start(UserHomeActivity.class);
		idleFor(1500);
		assertFalse(ShadowDialog.getLatestDialog() instanceof NewVersionDialog);
		assertFalse(MainActivity.mIsUpdate);
		home.findViewById(R.id.rl_versions).performClick();
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userPageCheckShowsWaitingThenUpgradeDialog() {
		// On the user page the background check only sets mIsUpdate. A manual tap shows a waiting
		// dialog with a loading view, which closes once the version dialog appears.
		UserHomeActivity home = start(UserHomeActivity.class);
		waitUntil(() -> MainActivity.mIsUpdate);
		idleFor(300);
		assertFalse(ShadowDialog.getLatestDialog() instanceof NewVersionDialog);
		home.findViewById(R.id.rl_versions).performClick();
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertNotNull(waiting.findViewById(R.id.loading));
		versionDialog();
		assertFalse(waiting.isShowing());
	}

	@Test
	public void forcedVersionCannotBeCancelledAndTwoBacksCloseEveryScreen() throws Exception {
		// Saving version 3 with isForce makes the dialog hide cancel and refuse to be cancelled.
		AppVersion v = new AppVersion();
		v.put("versionCode", 3);
		v.put("url", "http://example.org/papers-3.apk");
		v.put("isForce", true);
		v.save();
		MainActivity main = start(MainActivity.class);
		LoginActivity login = start(LoginActivity.class);
		NewVersionDialog dialog = versionDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
		assertFalse(shadowOf(dialog).isCancelable());
		// The first back press, down then up, only shows the exit prompt and keeps the dialog. The
		// second press closes the dialog and every screen on its down event alone.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertFalse(main.isFinishing());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertTrue(main.isFinishing());
		assertTrue(login.isFinishing());
	}

	@Test
	public void settingsAreKeptOnlyWhenTheBodyParses() throws Exception {
		logIn("13800000001");
		// Clearing the settings lets the wait below detect the fresh load from home.
		SystemParams.setSystemParams(null);
		MainActivity main = start(MainActivity.class);
		waitUntil(() -> SystemParams.getSystemParams() != null);
		SystemParams kept = SystemParams.getSystemParams();

		try (AutoCloseable canned = cannedAppServer(new String[] { "<html>bad</html>" })) {
			boolean[] done = new boolean[1];
			// The subclass flags completion only after the parent's handling has run. The settings
			// object that was kept must still be there afterwards: an HTML body does not replace
			// it.
			new GetSystemParams() {
				@Override
				protected void didSucceed(JSONObject json) {
					super.didSucceed(json);
					done[0] = true;
				}
			}.startGetRequest(main);
			waitUntil(() -> done[0]);
			assertSame(kept, SystemParams.getSystemParams());
		}
	}

	private CreditActivity openShop() {
		MainActivity main = start(MainActivity.class);
		while (next(main) != null) ;
		main.findViewById(R.id.img_point_shop).performClick();
		Intent toShop = next(main);
		assertEquals(PointShopActivity.class.getName(), toShop.getComponent().getClassName());
		PointShopActivity shop = start(PointShopActivity.class, toShop);
		// PointShopActivity finishes itself after firing the CreditActivity intent, so waiting for
		// that finish means the intent is ready.
		waitUntil(shop::isFinishing);
		Intent toCredit = next(shop);
		assertEquals(CreditActivity.class.getName(), toCredit.getComponent().getClassName());
		return start(CreditActivity.class, toCredit);
	}

	@Test
	public void pointsShopOpensTheShopPageAndItsLinksReachTheListener() throws Exception {
		WebView web = openShop().findViewById(R.id.web_common);
		// Logged out, the shop page is loaded with uid not_login and 0 credits.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/shop?uid=not_login&credits=0"));

		logIn("13800000001");
		CreditActivity credit = openShop();
		web = credit.findViewById(R.id.web_common);
		String url = shadowOf(web).getLastLoadedUrl();
		// Logged in as u1, the URL carries that id and the user's 120 credits.
		assertTrue(url, url.endsWith("/shop?uid=u1&credits=120"));
		TextView title = credit.findViewById(R.id.tv_title);
		assertEquals(Color.parseColor("#ffffff"), title.getCurrentTextColor());
		assertEquals(Color.parseColor("#0acbc1"), ((ColorDrawable) ((View) title.getParent()).getBackground()).getColor());

		String html;
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<String> links = new ArrayList<>();
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
		while (m.find()) {
			// Collects every href on the page and unescapes &amp; so each link matches what the
			// WebView would pass.
			links.add(m.group(1).replace("&amp;", "&"));
		}
		WebViewClient client = shadowOf(web).getWebViewClient();
		for (String link : links) {
			boolean override = client.shouldOverrideUrlLoading(web, link);
			// dbshare links are taken over and show a share dialog with four items: title,
			// subtitle, image and page link.
			if (link.contains("dbshare")) {
				assertTrue(override);
				ShadowAlertDialog share = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
				assertEquals("分享信息", share.getTitle().toString());
				assertEquals("标题：纸趣积分商城", share.getItems()[0].toString());
				assertEquals("副标题：120 积分可兑换好礼", share.getItems()[1].toString());
				assertTrue(share.getItems()[2].toString().endsWith("/media/shop.png"));
				assertEquals("链接：" + url, share.getItems()[3].toString());
			} else if (link.contains("dblogin")) {
				// dblogin links are taken over and ask to confirm, and the positive button opens
				// login.
				assertTrue(override);
				AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("跳转登录", shadowOf(login).getTitle().toString());
				assertTrue(login.isShowing());
				clickDialog(AlertDialog.BUTTON_POSITIVE);
				assertEquals(LoginActivity.class.getName(), next(credit).getComponent().getClassName());
			} else {
				// Every other link stays inside the WebView.
				assertFalse(link, override);
			}
		}
		// The page must carry exactly four links, so none of the branches above go unchecked.
		assertEquals(4, links.size());
	}
}
