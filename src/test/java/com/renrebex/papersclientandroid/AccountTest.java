/*
 * Drives the login, registration, password and home screens with Robolectric against the backend
 * fixture reached through server, checking toasts, dialogs, started intents and the records left
 * on that backend. The helpers type text straight into views, click and wait for an expected
 * toast, and read the next started intent; most tests walk a screen through its error hints in
 * order before the successful path.
 */
package com.renrebex.papersclientandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.renrebex.papersclientandroid.activity.*;
import com.renrebex.papersclientandroid.enums.OperationType;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.tools.ACache;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends JobTest {

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	void click(Activity a, int id, String toast) {
		// Resetting first keeps a toast from an earlier step from satisfying the wait.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitForToast(toast);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void opened(Activity a, Class<?> screen) {
		// Checks the class of the next activity started from a.
		assertEquals(screen.getName(), next(a).getComponent().getClassName());
	}

	static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_point)).getText().toString();
	}

	/** The points dialog among the shown ones (the new-version dialog may come before or after it). */
	static android.app.Dialog pointDialog() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			// The points dialog has tv_point but no btn_look, which tells it apart from a dialog
			// that has both.
			if (d.findViewById(R.id.tv_point) != null && d.findViewById(R.id.btn_look) == null) {
				return d;
			}
		}
		return null;
	}

	String alert() {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void click(Activity a, int id, int toast) {
		click(a, id, string(toast));
	}

	LoginActivity login(String name, String password, int toast) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_name, name);
		type(login, R.id.et_password, password);
		// 0 means no toast is awaited, for logins that end in an alert instead.
		if (toast == 0) {
			login.findViewById(R.id.btn_login).performClick();
		} else {
			click(login, R.id.btn_login, toast);
		}
		return login;
	}

	@Test
	public void homeWithoutUserOpensLogin() {
		MainActivity main = start(MainActivity.class);
		assertEquals(string(R.string.hint_msg25), ShadowToast.getTextOfLatestToast());
		opened(main, LoginActivity.class);
	}

	@Test
	public void logInRefreshesHomeAndStoresNewUuid() {
		MainActivity main = start(MainActivity.class);
		login("", "1", R.string.hint_msg1);
		login("13800000001", "", R.string.hint_msg2);
		login("13800000001", "bad", R.string.hint_msg3);
		// A wrong password must leave no logged-in user behind.
		assertNull(User.getCurrentUser());
		assertTrue(login("13800000001", "123456", R.string.hint_msg24).isFinishing());
		// The device count reaches the cache under "deviceCount", as written by
		// Device.getDeviceCount.
		waitUntil(() -> "12".equals(ACache.get(main).getAsString("deviceCount")));
		waitUntil(() -> server.user("13800000001").get("uuidApp") != null);
		// The uuidApp saved on the backend matches the local user, so this install is not later
		// taken for a login elsewhere.
		assertEquals(server.user("13800000001").get("uuidApp"), User.getCurrentUser().getUuidApp());
	}

	@Test
	public void roleZeroAccountsAreBoundToTheFirstLogin() {
		assertEquals("", User.getFirstLoginUsername());
		login("13800000002", "123456", R.string.hint_msg24);
		assertEquals("13800000002", User.getFirstLoginUsername());
		AVUser.logOut();
		// A second account on the same install is refused with an alert, logged out again, and the
		// login screen stays open.
		LoginActivity other = login("13800000003", "123456", 0);
		assertEquals("请使用您第一次登录时的账号进行登录", alert());
		assertNull(User.getCurrentUser());
		assertFalse(other.isFinishing());
		// This account still logs in, and the stored first account does not change.
		login("13800000001", "123456", R.string.hint_msg24);
		assertEquals("13800000002", User.getFirstLoginUsername());
	}

	@Test
	public void registerWithReferrerAndSmsCode() {
		MainActivity main = start(MainActivity.class);
		LoginActivity login = start(LoginActivity.class);
		for (int id : new int[] { R.id.btn_right_operation, R.id.tv_register }) {
			login.findViewById(id).performClick();
			// Both btn_right_operation and tv_register open CheckDeviceCode.
			opened(login, CheckDeviceCode.class);
		}
		CheckDeviceCode check = start(CheckDeviceCode.class);
		click(check, R.id.btn_check, R.string.hint_msg9);
		check.findViewById(R.id.img_sweep).performClick();
		Intent scan = next(check);
		// The scanner opens in Client mode; its result fills a phone number that gives hint_msg10,
		// while a referrer's number lets the screen finish.
		assertEquals(OperationType.Client.getValue(), scan.getStringExtra("sweepType"));
		shadowOf(check).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("phone", "13900000000"));
		click(check, R.id.btn_check, R.string.hint_msg10);
		type(check, R.id.tv_code, "13800000002");
		check.findViewById(R.id.btn_check).performClick();
		waitUntil(check::isFinishing);

		RegisterUserActivity reg = start(RegisterUserActivity.class, next(check));
		type(reg, R.id.et_write_phone, "13800000003");
		click(reg, R.id.btn_send_code, R.string.hint_msg13);
		type(reg, R.id.et_write_phone, "13900000009");
		click(reg, R.id.btn_send_code, "发送验证码成功!");
		// After a code is sent the button shows the countdown starting at 60.
		assertEquals("(60)", text(reg, R.id.btn_send_code));
		type(reg, R.id.et_code, "x");
		click(reg, R.id.btn_nextStep, "验证码错误");
		// The code the backend generated for this phone passes.
		type(reg, R.id.et_code, server.smsCode("13900000009"));
		reg.findViewById(R.id.btn_nextStep).performClick();
		waitUntil(reg::isFinishing);

		CreateUserActivity create = start(CreateUserActivity.class, next(reg));
		// The name is prefilled with the phone's last four digits.
		assertEquals("0009", text(create, R.id.et_name));
		click(create, R.id.tv_register, R.string.hint_msg12);
		type(create, R.id.et_name, "");
		click(create, R.id.tv_register, R.string.hint_msg11);
		type(create, R.id.et_name, "新人");
		type(create, R.id.et_password, "abc123");
		click(create, R.id.tv_register, R.string.hint_msg14);
		assertTrue(create.isFinishing());

		var user = server.user("13900000009");
		assertEquals("新人", user.get("nickname"));
		// Registration leaves the new user 50 points and the referrer with 2 followers.
		assertEquals(50, user.get("bonus"));
		assertEquals(2, server.user("13800000002").get("followerCount"));
		assertEquals("13900000009", User.getFirstLoginUsername());
		// The points dialog shows the 50 points; its look button opens the user home from the main
		// screen.
		assertEquals("50积分", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_look).performClick();
		opened(main, UserHomeActivity.class);
	}

	@Test
	public void registrationOpenedForAReferrerHandsOnItsId() {
		LoginActivity login = start(LoginActivity.class);
		User referrer = new User();
		referrer.setObjectId("referrer1");
		RegisterUserActivity.openActivity(login, referrer);
		RegisterUserActivity reg = start(RegisterUserActivity.class, next(login));
		type(reg, R.id.et_write_phone, "13900000008");
		click(reg, R.id.btn_send_code, "发送验证码成功!");
		type(reg, R.id.et_code, server.smsCode("13900000008"));
		reg.findViewById(R.id.btn_nextStep).performClick();
		waitUntil(reg::isFinishing);
		// openActivity with a referrer leads to registration, and the referrer's object id travels
		// on as the parentObject extra.
		assertEquals("referrer1", next(reg).getStringExtra("parentObject"));
	}

	/** GSM SMS-DELIVER from 10086, 7-bit text */
	static byte[] pdu(String text) {
		byte[] head = {0, 4, 5, (byte) 0x81, 0x01, (byte) 0x80, (byte) 0xF6, 0, 0, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) text.length()};
		// Seven-bit packing needs ceil(7n/8) bytes, written (n*7+7)/8, so the 24 characters used
		// below take 21 bytes.
		byte[] pdu = new byte[head.length + (text.length() * 7 + 7) / 8];
		System.arraycopy(head, 0, pdu, 0, head.length);
		for (int i = 0; i < text.length(); i++) {
			// Character i starts at bit 7i: i=1 lands in the first byte at shift 7, and since
			// shift+7 exceeds 8 whenever shift > 1, its upper bits spill into the next byte.
			int at = head.length + i * 7 / 8, shift = i * 7 % 8;
			pdu[at] |= (byte) (text.charAt(i) << shift);
			if (shift > 1) {
				pdu[at + 1] |= (byte) (text.charAt(i) >> (8 - shift));
			}
		}
		return pdu;
	}

	@Test
	public void incomingSmsFillsTheCode() {
		RegisterUserActivity reg = start(RegisterUserActivity.class);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {pdu("Code 482913, valid 5 min")});
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
		// Idling the main looper delivers the ordered broadcast before the field is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the six-digit code is taken from the message.
		assertEquals("482913", text(reg, R.id.et_code));
	}

	@Test
	public void findPasswordWithSmsCode() {
		FindPasswordActivity find = start(FindPasswordActivity.class);
		click(find, R.id.btn_send_code, R.string.hint_msg15);
		click(find, R.id.btn_confirm, R.string.hint_msg15);
		type(find, R.id.et_phone, "13900000000");
		click(find, R.id.btn_send_code, R.string.hint_msg21);
		// An unknown number leaves the send button enabled; a known one gets hint_msg22 and
		// disables it.
		assertTrue(find.findViewById(R.id.btn_send_code).isEnabled());
		type(find, R.id.et_phone, "13800000002");
		click(find, R.id.btn_send_code, R.string.hint_msg22);
		assertFalse(find.findViewById(R.id.btn_send_code).isEnabled());
		// Each confirm click then fills one more field and expects the next hint, ending with
		// hint_msg23 and a login with the new password.
		click(find, R.id.btn_confirm, R.string.hint_msg16);
		type(find, R.id.et_code, "x");
		click(find, R.id.btn_confirm, R.string.hint_msg17);
		type(find, R.id.et_new_pw, "newpw1");
		click(find, R.id.btn_confirm, R.string.hint_msg19);
		type(find, R.id.et_code, server.resetCode("13800000002"));
		click(find, R.id.btn_confirm, R.string.hint_msg23);
		assertTrue(find.isFinishing());
		login("13800000002", "newpw1", R.string.hint_msg24);
	}

	@Test
	public void changePassword() throws Exception {
		logIn("13800000001");
		ModifPasswordActivity modif = start(ModifPasswordActivity.class);
		click(modif, R.id.btn_modif_pw, R.string.hint_msg28);
		type(modif, R.id.et_old_password, "bad");
		click(modif, R.id.btn_modif_pw, R.string.hint_msg26);
		type(modif, R.id.et_new_password1, "pw1");
		type(modif, R.id.et_new_password2, "pw2");
		click(modif, R.id.btn_modif_pw, R.string.hint_msg27);
		type(modif, R.id.et_new_password2, "pw1");
		modif.findViewById(R.id.btn_modif_pw).performClick();
		// Matching new passwords with a wrong old one reach the backend, whose error text contains
		// "mismatch"; the screen stays open.
		waitUntil(() -> ShadowToast.getTextOfLatestToast().contains("mismatch"));
		assertFalse(modif.isFinishing());
		type(modif, R.id.et_old_password, "123456");
		click(modif, R.id.btn_modif_pw, R.string.hint_msg31);
		assertTrue(modif.isFinishing());
		// The stored password is read back from the backend fixture to confirm the change.
		assertEquals("pw1", server.user("13800000001").get("password"));
	}

	@Test
	public void homeNoticesLoginElsewhereAndPointGains() throws Exception {
		logIn("13800000001");
		var u1 = server.user("13800000001");
		// A uuidApp on the backend that differs from the local one makes the home screen show the
		// logged-elsewhere alert; confirming logs out and opens login.
		u1.put("uuidApp", "other");
		MainActivity main = start(MainActivity.class);
		assertEquals("您的帐号已在其他设备登录,请重新登录", alert());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(User.getCurrentUser());
		opened(main, LoginActivity.class);

		logIn("13800000001").put("uuidApp", "here");
		// Equal values on both sides skip that alert, so the points dialog can be checked.
		u1.put("uuidApp", "here");
		u1.put("bonus", 150);
		ShadowDialog.reset();
		start(MainActivity.class);
		waitUntil(() -> pointDialog() != null);
		assertEquals("30", ((TextView) pointDialog().findViewById(R.id.tv_point)).getText().toString());
	}

	@Test
	public void userDetailFameAndFansPages() throws Exception {
		for (int i = 10; i < 20; i++) {
			User fan = new User();
			fan.setUsername("139000000" + i);
			fan.setPassword("1");
			// Ten fans whose superUser points at the user with object id u1.
			fan.setParentUser(AVUser.createWithoutData(User.class, "u1"));
			fan.signUp();
		}
		server.user("13800000001").put("followerCount", 12);
		logIn("13800000001");
		UserDetailActivity detail = start(UserDetailActivity.class);
		assertEquals("张三", text(detail, R.id.tv_name));
		assertEquals("13800000001", text(detail, R.id.tv_phone));
		assertEquals(10, ((ListView) start(MyFameActivity.class).findViewById(R.id.lv_fame)).getCount());

		FansListActivity fans = Robolectric.buildActivity(FansListActivity.class).setup().visible().get();
		assertEquals("12", text(fans, R.id.tv_num));
		ListView rows = fans.findViewById(R.id.content_view);
		waitUntil(() -> rows.getCount() == User.PAGE_SIZE);
		// The first page fills PAGE_SIZE rows; scrolling to the last row and running pending
		// main-looper work lays the list out at its end, which canPullUp needs before the drag.
		rows.setSelection(rows.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View pull = fans.findViewById(R.id.refresh_view);
		// The drag runs from near the bottom of the refresh view to its top; after page 1 loads,
		// the list holds 12 rows.
		PlumbingTest.drag(pull, pull.getHeight() - 10, 0);
		waitUntil(() -> rows.getCount() == 12);
	}
}
