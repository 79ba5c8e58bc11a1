/*
 * Exercises the user page and the screens it opens: profile data and refresh, the logged-out
 * state, the profile photo from album or camera through cropping and upload, the fans, points and
 * invite screens, and logout. A test logs in a user and starts a screen. It taps views, follows
 * the started intent with open(), and feeds results back with receiveResult, waiting on the main
 * looper for server replies. Web pages are checked by their last loaded URL and by fetching that
 * URL for its HTML. The photo tests write a 100x60 PNG, run the crop screen, and check that the
 * uploaded picture is 60x60.
 */
package com.renrebex.papersclientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renrebex.papersclientandroid.PlumbingTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renrebex.papersclientandroid.activity.AddFansActivity;
import com.renrebex.papersclientandroid.activity.CropImageActivity;
import com.renrebex.papersclientandroid.activity.LoginActivity;
import com.renrebex.papersclientandroid.activity.MainActivity;
import com.renrebex.papersclientandroid.activity.MyBonusActivity;
import com.renrebex.papersclientandroid.activity.MyResellerActivity;
import com.renrebex.papersclientandroid.activity.ResellerListActivity;
import com.renrebex.papersclientandroid.activity.UserHomeActivity;
import com.renrebex.papersclientandroid.enums.OperationType;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.operation.BaseOperation;
import com.renrebex.papersclientandroid.tools.ACache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics gives real bitmap encoding, decoding and pixels; the crop-size and QR-code
 * checks depend on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageTest extends JobTest {

	/**
	 * The first test user: 120 points, 2 fans and 12 machines on the test server.
	 */
	private static final String U1 = "13800000001";

	@Test
	public void userPageShowsTheUserAndRefreshes() throws Exception {
		logIn(U1);
		UserHomeActivity home = start(UserHomeActivity.class);
		assertEquals("张三", text(home, R.id.tv_nickname));
		assertEquals("2人", text(home, R.id.tv_my_fans));
		assertEquals("120 积分", text(home, R.id.tv_point));
		assertEquals("1.0", text(home, R.id.tv_version));
		// With no profile picture set, the head shows the default avatar resource as its
		// background.
		assertEquals(R.drawable.icon_avator, shadowOf(home.findViewById(R.id.img_head).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, home.findViewById(R.id.rl_loginout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.rl_password).getVisibility());

		// Raises the points on the server, so they only show as 150 if the refresh fetches the
		// user again.
		server.user(U1).put("bonus", 150);
		SwipeRefreshLayout swipe = home.findViewById(R.id.id_swipe_ly);
		swipe.setRefreshing(true);
		home.onRefresh(); // the layout's call once its spinner settles (no view animation ends here)
		// Waiting for the device count too ensures that request has answered as well, not just the
		// one that stops the spinner.
		waitUntil(() -> !swipe.isRefreshing() && "12台".equals(text(home, R.id.tv_device_count)));
		assertEquals("150 积分", text(home, R.id.tv_point));

		// The second logIn makes the current user hold the new nickname; the Refresh value posted
		// on EventBus makes the page redraw from it.
		server.user(U1).put("nickname", "张三丰");
		logIn(U1);
		EventBus.getDefault().post(OperationType.Refresh.getValue());
		waitUntil(() -> "张三丰".equals(text(home, R.id.tv_nickname)));
	}

	@Test
	public void loggedOutUserPageSendsEveryTapToLogin() {
		// With no current user, the page shows the login prompt and hides the logout and password
		// rows.
		UserHomeActivity home = start(UserHomeActivity.class);
		assertEquals(string(R.string.click_login), text(home, R.id.tv_nickname));
		assertEquals(View.GONE, home.findViewById(R.id.rl_loginout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.rl_password).getVisibility());
		// Any protected row leads to login, and the page finishes itself.
		home.findViewById(R.id.rl_point).performClick();
		assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
		assertTrue(home.isFinishing());

		// The main screen's invite icon also goes to login when no one is logged in.
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.img_my_fame).performClick();
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void albumPictureIsCroppedUploadedAndSavedAsProfile() throws Exception {
		logIn(U1);
		UserHomeActivity home = start(UserHomeActivity.class);
		Dialog dialog = openPhotoDialog(home);
		dialog.findViewById(R.id.btn_photos).performClick();
		Intent pick = next(home);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = new File(home.getCacheDir(), "album.png");
		writePicture(picture);
		// The album answers with a file Uri to the written picture.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// Save in the crop screen starts the upload; on success a toast appears and the photo
		// dialog closes.
		crop(home, R.id.save);
		waitForToast("上传成功");
		assertFalse(dialog.isShowing());
		waitUntil(() -> server.user(U1).get("profileUrl") != null);
		// Downloads the picture from the URL saved on the user: 60x60 is the middle square of the
		// 100x60 original.
		try (InputStream in = new URL((String) server.user(U1).get("profileUrl")).openStream()) {
			Bitmap uploaded = BitmapFactory.decodeStream(in);
			assertEquals("60x60", uploaded.getWidth() + "x" + uploaded.getHeight());
		}
		ImageView head = home.findViewById(R.id.img_head);
		// The head image changes once the 60-pixel bitmap has loaded.
		waitUntil(() -> head.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 60);
	}

	@Test
	public void cameraPictureGoesToCropAndCancelUploadsNothing() throws Exception {
		logIn(U1);
		UserHomeActivity home = start(UserHomeActivity.class);
		Dialog dialog = openPhotoDialog(home);
		dialog.findViewById(R.id.btn_camera).performClick();
		Intent camera = next(home);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names its output file in EXTRA_OUTPUT; the test writes the picture
		// there and returns RESULT_OK with no data.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(new File(out.getPath()));
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);

		// Cancel in the crop screen: no toast, the photo dialog stays open, and no profileUrl is
		// saved.
		crop(home, R.id.cancel);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertNull(server.user(U1).get("profileUrl"));
	}

	@Test
	public void fansPageListsFansByLevelAndOpensALevel() throws Exception {
		logIn(U1);
		UserHomeActivity home = start(UserHomeActivity.class);
		home.findViewById(R.id.rl_fans).performClick();
		MyResellerActivity fame = open(next(home), MyResellerActivity.class);
		WebView web = fame.findViewById(R.id.web_common);
		String url = shadowOf(web).getLastLoadedUrl();
		// The fans page URL is ROOT_URL plus the route and the username.
		assertEquals(BaseOperation.ROOT_URL + "user/myFame&username=" + U1, url);
		// The served HTML must hold the JavaScript call that opens level 2 and the line with that
		// level's count.
		String html = fetch(url);
		assertTrue(html, html.contains("Reseller.showReseller('2')") && html.contains("二级分销商 1 人"));

		// Calls the page's "Reseller" JavaScript bridge directly, as a tap in the page would;
		// setAccessible allows the call whatever access the bridge's class has.
		Object js = shadowOf(web).getJavascriptInterface("Reseller");
		Method show = js.getClass().getDeclaredMethod("showReseller", String.class);
		show.setAccessible(true);
		show.invoke(js, "2");
		ResellerListActivity list = open(next(fame), ResellerListActivity.class);
		assertEquals("二级分销商", text(list, R.id.tv_title));
		url = shadowOf((WebView) list.findViewById(R.id.web_common)).getLastLoadedUrl();
		// The level and the username are both passed in the list URL.
		assertEquals(BaseOperation.ROOT_URL + "user/resellerList&level=2&username=" + U1, url);
		html = fetch(url);
		assertTrue(html, html.contains("赵六 13800000004") && !html.contains("李四"));
	}

	@Test
	public void pointsPageShowsTheUsersPoints() throws Exception {
		logIn(U1);
		UserHomeActivity home = start(UserHomeActivity.class);
		home.findViewById(R.id.rl_point).performClick();
		MyBonusActivity bonus = open(next(home), MyBonusActivity.class);
		assertEquals("我的积分", text(bonus, R.id.tv_title));
		String url = shadowOf((WebView) bonus.findViewById(R.id.web_common)).getLastLoadedUrl();
		assertEquals(BaseOperation.ROOT_URL + "user/myBonus&username=" + U1, url);
		assertTrue(fetch(url).contains("120 积分"));
	}

	@Test
	public void inviteScreenShowsTheUsersPhoneAsQrCode() throws Exception {
		logIn("13800000002");
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.img_my_fame).performClick();
		AddFansActivity invite = open(next(main), AddFansActivity.class);
		// Reads the QR picture's pixels (as a w-by-w square) and decodes them with ZXing; the text
		// must equal the logged-in username.
		Bitmap qr = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.img_qr)).getDrawable()).getBitmap();
		int w = qr.getWidth();
		int[] pixels = new int[w * w];
		qr.getPixels(pixels, 0, w, 0, 0, w, w);
		assertEquals("13800000002", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, w, pixels)))).getText());
	}

	@Test
	public void logoutAsksFirstAndDropsUserAndMachineCount() throws Exception {
		logIn(U1);
		UserHomeActivity home = start(UserHomeActivity.class);
		// Seeds a cached count so that logout's clearing of it can be seen.
		ACache.get(home).put("deviceCount", "12");
		home.findViewById(R.id.rl_loginout).performClick();
		assertEquals("是否退出账号?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Cancel keeps the page open and the user logged in.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		assertEquals(U1, User.getCurrentUser().getUsername());
		home.findViewById(R.id.rl_loginout).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
		assertNull(User.getCurrentUser());
		assertNull(ACache.get(home).getAsString("deviceCount"));
	}

	private Dialog openPhotoDialog(UserHomeActivity home) {
		// A tap on the head shows the photo-source dialog.
		home.findViewById(R.id.img_head).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Runs the crop screen that the user page asked for (request 9) and hands its answer back. */
	private void crop(UserHomeActivity home, int button) {
		Intent intent = next(home);
		// The crop screen is started with the very intent the page started, so receiveResult below
		// can match it.
		CropImageActivity crop = open(intent, CropImageActivity.class);
		// The picked picture must have loaded into the crop view as a bitmap.
		assertTrue(((ImageView) crop.findViewById(R.id.cropImg)).getDrawable() instanceof BitmapDrawable);
		crop.findViewById(button).performClick();
		assertTrue(crop.isFinishing());
		// Hands the crop screen's result code and intent back to the user page.
		shadowOf(home).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	private <T extends Activity> T open(Intent intent, Class<T> cls) {
		// Checks the target class before starting, so a wrong screen fails here.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** A 100x60 picture: the crop keeps its middle 60x60 square. */
	private static void writePicture(File file) throws Exception {
		// A single solid color; it is the size that the crop and upload checks use.
		Bitmap b = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 60, 40));
		// The camera's output path may point into a folder that does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static String fetch(String url) throws Exception {
		// Reads the whole body as UTF-8 so the Chinese text can be compared.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
