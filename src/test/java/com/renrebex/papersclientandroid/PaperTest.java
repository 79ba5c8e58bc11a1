/*
 * Drives the paper-pickup flows end to end under Robolectric. Screens are opened with start, the
 * intent each one fires is read with next, and results are checked against the records that server
 * holds. The scanner gets synthetic NV21 frames pushed through the shadowed camera's preview
 * callback, and web screens are checked through the URL they last loaded or through a direct fetch
 * of that page. Ads, web machines and the ad play count are static. They outlive every screen, so
 * each test begins from an empty state.
 */
package com.renrebex.papersclientandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renrebex.papersclientandroid.activity.*;
import com.renrebex.papersclientandroid.modle.Advertisement;
import com.renrebex.papersclientandroid.modle.Device;
import com.renrebex.papersclientandroid.operation.BaseOperation;
import com.renrebex.papersclientandroid.tools.*;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PaperTest extends JobTest {

	/**
	 * Local path of the downloaded ad video. Tests delete it either to force a fresh download or
	 * to leave an ad whose file is missing.
	 */
	private final File video = new File(AdvVideoManager.SD_PATH + "ad2.mp4");

	/**
	 * The ad lists, the web-device list and AdvPlayCount are statics. Without this reset, ads
	 * loaded by one test would stay for the next, and the placeholder test, which expects
	 * getPlayAdv to be null, would fail.
	 */
	@Before
	public void noAdsNoWebMachines() {
		Advertisement.putImgAdvList(new ArrayList<>());
		Advertisement.putVideoAdvList(new ArrayList<>());
		Device.setWebDevices(null);
		MainActivity.AdvPlayCount = 0;
	}

	@Test
	public void scannerDecodesQrFramesAndKeepsScanningBlankOnes() throws Exception {
		CaptureActivity scan = start(CaptureActivity.class, new Intent().putExtra("deviceCode", "1"));
		Camera camera = camera(scan);
		assertTrue(shadowOf(camera).isPreviewing());
		// A blank frame, with no text, must not finish the scanner: it keeps previewing and waits
		// for the next frame.
		shadowOf(camera).invokePreviewCallback(frame(camera, null));
		assertFalse(scan.isFinishing());
		// The decoded QR URL carries the machine alias, and the screen returns that alias as the
		// code extra.
		shadowOf(camera).invokePreviewCallback(frame(camera, qr("A001", "13800000001")));
		assertTrue(scan.isFinishing());
		assertEquals("A001", shadowOf(scan).getResultIntent().getStringExtra("code"));

		// With sweepType client the scanned text is a bare phone number, and it comes back as the
		// phone extra.
		scan = scan(new Intent().putExtra("sweepType", "client"), "13800000003");
		assertEquals("13800000003", shadowOf(scan).getResultIntent().getStringExtra("phone"));
	}

	@Test
	public void homeLoadsAdsDownloadsTheVideoAndAdsTakeTurns() {
		video.delete();
		start(MainActivity.class);
		// Poll until the turn lands on the type "1" ad. The next call then gives the image ad and
		// the call after that gives the video, whose sdUrl is the downloaded file.
		waitUntil(() -> {
			Advertisement adv = Advertisement.getPlayAdv(); // one call: each call takes a turn
			return adv != null && "1".equals(adv.getType());
		});
		assertEquals(server.url() + "/media/ad1.png", Advertisement.getPlayAdv().getUrl());
		assertEquals(video.getPath(), Advertisement.getPlayAdv().getSdUrl());
		assertTrue(video.exists());

		// The count picks what the ad screen plays. At 1 it shows the video with a 5-second wait.
		// The pickup test sets 0 and gets the image with a 3-second wait.
		MainActivity.AdvPlayCount = 1;
		AdvertisementActivity ad = ad("A001");
		VideoView view = ad.findViewById(R.id.surface);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(video.getPath(), shadowOf(view).getVideoURIString());
		assertEquals("(5)", text(ad.findViewById(R.id.btn_time)));
	}

	@Test
	public void pickupShowsAdCountsDownAndHandsOutOnePack() throws Exception {
		logIn("13800000002");
		MainActivity home = start(MainActivity.class);
		// Ads must finish loading before the pickup starts, or the ad screen would have nothing to
		// show.
		waitUntil(() -> Advertisement.getPlayAdv() != null);
		MainActivity.AdvPlayCount = 0;
		home.findViewById(R.id.img_get_goods).performClick();
		Intent toScan = opens(next(home), CaptureActivity.class);
		assertEquals("device", toScan.getStringExtra("sweepType"));
		// Scanning a machine QR that carries a phone leads to the ad screen for that machine.
		Intent toAd = opens(next(scan(toScan, qr("A001", "13800000001"))), AdvertisementActivity.class);

		AdvertisementActivity ad = start(AdvertisementActivity.class, toAd);
		assertEquals(View.VISIBLE, ad.findViewById(R.id.img_adv).getVisibility());
		Button time = ad.findViewById(R.id.btn_time);
		// The countdown starts at 3 and the button stays disabled until it runs out. tapGetGoods
		// idles exactly those 3 seconds.
		assertEquals("(3)", text(time));
		assertFalse(time.isEnabled());
		View get = ad.findViewById(R.id.rl_add_goods);
		assertEquals(View.GONE, get.getVisibility());
		tapGetGoods(ad);
		assertEquals(View.GONE, time.getVisibility());
		assertEquals(View.VISIBLE, get.getVisibility());
		View done = ad.findViewById(R.id.btn_get_succeed);
		waitUntil(() -> done.getVisibility() == View.VISIBLE);
		// One pack has been handed out: A001 stands at 21 when no pickup happens, and here it
		// drops to 20.
		assertEquals(20, server.device("A001").get("paperCount"));
		done.performClick();
		assertTrue(ad.isFinishing());

		// The rules link works after the screen has finished. The page at the loaded URL names the
		// device, its address and the remaining 20 packs.
		ad.findViewById(R.id.tv_rule).performClick();
		RuleWebActivity rule = start(RuleWebActivity.class, next(ad));
		assertTrue(fetch(loaded(rule)).contains("设备 A001：北京市海淀区中关村大街1号，剩余 20 包"));
	}

	@Test
	public void dealerChoosesQuickPickupThatSkipsTheAd() throws Exception {
		logIn("13800000001");
		MainActivity home = start(MainActivity.class);
		home.findViewById(R.id.img_get_goods).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正常取纸", text(choice.getButton(AlertDialog.BUTTON_POSITIVE)));
		assertEquals("快取取纸", text(choice.getButton(AlertDialog.BUTTON_NEUTRAL)));
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		Intent quick = next(home);
		assertTrue(quick.hasExtra("quickGet"));

		CaptureActivity scan = scan(quick, qr("A003", null));
		waitForToast(string(R.string.get_succeed));
		assertTrue(scan.isFinishing());
		assertNull(next(scan));
		assertEquals(22, server.device("A003").get("paperCount"));
	}

	@Test
	public void webMachineOpensItsPageWhoseDetailAndOutsideLinksWork() throws Exception {
		logIn("13800000002");
		start(MainActivity.class);
		waitUntil(() -> Device.getWebDevices() != null);
		Intent toWeb = opens(next(scan(new Intent().putExtra("sweepType", "device"), "W001")), AdvertisementWebActivity.class);
		AdvertisementWebActivity web = start(AdvertisementWebActivity.class, toWeb);
		String url = loaded(web);
		assertEquals(BaseOperation.ROOT_URL + "dispatch/fromWeb&alias=W001&userId=u2&platform=android&appVersion="
				+ OftenUseTools.getAppVersion(web), url);
		// The detail link is cut out of the page's Paper.showDetail('…') call, and &amp; is
		// unescaped so the link matches what the page would pass.
		String detail = fetch(url).replaceAll("(?s).*Paper\\.showDetail\\('([^']*)'\\).*", "$1").replace("&amp;", "&");
		WebView view = web.findViewById(R.id.web_common);
		Object paper = shadowOf(view).getJavascriptInterface("Paper");
		Method show = paper.getClass().getMethod("showDetail", String.class);
		// setAccessible lets the bridge method be called by reflection even when the interface
		// class itself is not public.
		show.setAccessible(true);
		show.invoke(paper, detail);
		assertEquals(detail, loaded(start(AdvertisementDetailWebActivity.class, next(web))));

		// The server's own detail link stays inside the WebView. Any other host is handed to the
		// system as an ACTION_VIEW intent.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, detail));
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/"));
		Intent out = next(web);
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://example.org/", out.getDataString());
	}

	@Test
	public void placeholderArtWhenThereIsNoAdOrTheVideoFileIsMissing() {
		assertNull(Advertisement.getPlayAdv());
		assertEquals(R.drawable.pick_default, art());
		video.delete();
		Advertisement adv = Advertisement.fromJSONS("[{\"type\":\"1\",\"url\":\"" + server.url()
				+ "/media/ad2.mp4\",\"waitTime\":5}]").get(0);
		adv.setSdUrl(video.getPath());
		Advertisement.addAdv(adv);
		assertEquals(R.drawable.start, art());
	}

	@Test
	public void refusalShowsTheServersMessageWithTheRulesButton() throws Exception {
		logIn("13800000002");
		AdvertisementActivity ad = ad("A002");
		tapGetGoods(ad);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GetGoodsHintDialog);
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals("该设备的纸巾已经领完了", text(hint.findViewById(R.id.tv_hint)));
		hint.findViewById(R.id.btn_get_rule).performClick();
		assertEquals("A002", opens(next(ad), RuleWebActivity.class).getStringExtra("deviceId"));
		hint.findViewById(R.id.btn_nice).performClick();
		assertFalse(hint.isShowing());

		CaptureActivity scan = scan(quick(), "Z999");
		// The earlier hint may still be the latest dialog, so the wait needs a new one. An unknown
		// machine in quick pickup gets its own message, and its rules button passes the scanned
		// alias on.
		waitUntil(() -> ShadowDialog.getLatestDialog() != hint && ShadowDialog.getLatestDialog() instanceof GetGoodsHintDialog);
		Dialog quickHint = ShadowDialog.getLatestDialog();
		assertEquals("没有编号为Z999的设备", text(quickHint.findViewById(R.id.tv_hint)));
		quickHint.findViewById(R.id.btn_get_rule).performClick();
		assertEquals("Z999", next(scan).getStringExtra("deviceId"));
	}

	@Test
	public void noUserGoesToLoginWithTheQrPhoneAndNoCodeIsRefused() throws Exception {
		AdvertisementActivity ad = start(AdvertisementActivity.class,
				new Intent().putExtra("code", "A001").putExtra("phone", "13800000001"));
		tapGetGoods(ad);
		assertEquals("13800000001", opens(next(ad), LoginActivity.class).getStringExtra("phone"));
		CaptureActivity scan = scan(quick(), qr("A001", "13800000001"));
		assertEquals("13800000001", opens(next(scan), LoginActivity.class).getStringExtra("phone"));
		assertEquals(21, server.device("A001").get("paperCount"));

		tapGetGoods(ad(null));
		assertEquals(string(R.string.error_code), ShadowToast.getTextOfLatestToast());
	}

	private AdvertisementActivity ad(String code) {
		return start(AdvertisementActivity.class, new Intent().putExtra("code", code));
	}

	private static void tapGetGoods(AdvertisementActivity ad) {
		// Runs the 3-second countdown out, so the button is enabled when it is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ad.findViewById(R.id.btn_get_goods).performClick();
	}

	private static Intent quick() {
		// The extras that put the scanner into quick pickup for a machine QR.
		return new Intent().putExtra("quickGet", "9").putExtra("sweepType", "device");
	}

	private static Intent opens(Intent intent, Class<?> screen) {
		// Fails unless the intent targets the given screen. The intent is returned so calls can
		// chain.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String loaded(Activity web) {
		return shadowOf((WebView) web.findViewById(R.id.web_common)).getLastLoadedUrl();
	}

	/**
	 * A machine's QR text, on a fixed host: with the stand-in's random port in it, about one text in
	 * 70 made a frame that did not decode.
	 */
	private static String qr(String alias, String phone) {
		return "http://server.example/q?code=" + alias + (phone == null ? "" : "&phone=" + phone);
	}

	private int art() {
		// Opens the A001 ad screen, checks that the image is shown and the video is hidden, then
		// returns the drawable resource the background came from.
		AdvertisementActivity ad = ad("A001");
		ImageView img = ad.findViewById(R.id.img_adv);
		assertEquals(View.VISIBLE, img.getVisibility());
		assertEquals(View.GONE, ad.findViewById(R.id.surface).getVisibility());
		return shadowOf(img.getBackground()).getCreatedFromResId();
	}

	private static Camera camera(CaptureActivity scan) {
		SurfaceView view = scan.findViewById(R.id.surfaceview);
		// The fake surface holder does not fire its callbacks on its own. Calling surfaceCreated
		// by hand makes the screen open the camera, which is then read from its private field.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return ReflectionHelpers.getField(scan, "mCamera");
	}

	private CaptureActivity scan(Intent intent, String text) throws Exception {
		// Starts the scanner, opens its camera, and feeds it a single frame showing the text.
		CaptureActivity scan = start(CaptureActivity.class, intent);
		Camera camera = camera(scan);
		shadowOf(camera).invokePreviewCallback(frame(camera, text));
		return scan;
	}

	/** An NV21 frame showing the text as a QR code (blank for null). */
	private static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size s = camera.getParameters().getPreviewSize();
		// NV21 holds width×height luma bytes followed by half as many chroma bytes. At 640×480
		// that is 460800 bytes. Filling with 128 leaves the chroma neutral.
		byte[] f = new byte[s.width * s.height * 3 / 2];
		Arrays.fill(f, (byte) 128);
		// The code is drawn as a square with side equal to the frame height, in the left part of
		// the frame.
		BitMatrix m = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, s.height, s.height);
		for (int y = 0; y < s.height; y++) {
			for (int x = 0; x < s.width; x++) {
				// Dark modules become luma 0 and everything else 255, so a null text gives a plain
				// white frame.
				f[y * s.width + x] = (byte) (m != null && x < s.height && m.get(x, y) ? 0 : 255);
			}
		}
		return f;
	}

	private static String fetch(String url) throws Exception {
		// Reads the whole response body as UTF-8 text.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
