/*
 * Covers navigation and request handling: back buttons and confirm dialogs, the double back press
 * that closes every screen, and pull-to-refresh lists driven by synthetic touch drags. It also
 * checks how a failure reply turns into a toast, and how BaseOperation sorts canned replies into
 * success, empty, error and non-JSON. Probe and Recorder record which callback each canned reply
 * reaches.
 */
package com.renrebex.papersclientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrebex.papersclientandroid.activity.BaseActivity;
import com.renrebex.papersclientandroid.activity.DeviceListActivity;
import com.renrebex.papersclientandroid.activity.FansListActivity;
import com.renrebex.papersclientandroid.activity.LoginActivity;
import com.renrebex.papersclientandroid.activity.MainActivity;
import com.renrebex.papersclientandroid.activity.RegisterUserActivity;
import com.renrebex.papersclientandroid.operation.BaseOperation;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlumbingTest extends JobTest {

	@Test
	public void backButtonClosesScreenAndConfirmRunsOnlyOnOk() {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.ibtn_back).performClick();
		assertTrue(login.isFinishing());

		RegisterUserActivity register = start(RegisterUserActivity.class);
		register.findViewById(R.id.ibtn_back).performClick();
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(register.isFinishing());
		register.findViewById(R.id.ibtn_back).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(register.isFinishing());
	}

	@Test
	public void twoBackPressesOnHomeCloseEveryScreen() {
		MainActivity main = start(MainActivity.class);
		LoginActivity login = start(LoginActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertFalse(login.isFinishing());
		main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertTrue(login.isFinishing());
	}

	@Test
	public void machineListPullsDownToRefreshAndUpToLoadMore() throws Exception {
		logIn("13800000001");
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().visible().get();
		ListView rows = list.findViewById(R.id.content_view);
		waitUntil(() -> rows.getCount() == 10);
		View pull = list.findViewById(R.id.refresh_view);

		rows.setSelection(9);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		drag(pull, pull.getHeight() - 10, 0);
		assertEquals(string(R.string.loading), text(list, R.id.loadstate_tv));
		waitUntil(() -> rows.getCount() == 12);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(string(R.string.pullup_to_load), text(list, R.id.loadstate_tv));

		// At the top, a full-height drag down refreshes and brings the list back to its first 10
		// rows.
		rows.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		drag(pull, 10, pull.getHeight());
		assertEquals(string(R.string.refreshing), text(list, R.id.state_tv));
		waitUntil(() -> rows.getCount() == 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(string(R.string.pull_to_refresh), text(list, R.id.state_tv));
	}

	@Test
	public void fansListRefreshEndsWhenTheReplyComes() throws Exception {
		logIn("13800000001");
		FansListActivity fans = Robolectric.buildActivity(FansListActivity.class).setup().visible().get();
		ListView rows = fans.findViewById(R.id.content_view);
		waitUntil(() -> rows.getCount() == 2);
		View pull = fans.findViewById(R.id.refresh_view);
		drag(pull, 10, pull.getHeight());
		assertEquals(string(R.string.refreshing), text(fans, R.id.state_tv));
		waitUntil(() -> string(R.string.refresh_succeed).equals(text(fans, R.id.state_tv)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(string(R.string.pull_to_refresh), text(fans, R.id.state_tv));
	}

	@Test
	public void failureReplyToastsItsMessageAndClosesTheWaitingDialog() throws Exception {
		logIn("13800000001");
		DeviceListActivity list = start(DeviceListActivity.class);
		ListView rows = list.findViewById(R.id.content_view);
		waitUntil(() -> rows.getCount() == 10);
		// Giving A001 to another user on the server makes the unlock fail with the server's own
		// message.
		server.device("A001").put("owner", server.user("13800000002").get("objectId"));
		// The first row is built through the adapter so its unlock button can be clicked without
		// scrolling.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_unlock).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		String toast = ShadowToast.getTextOfLatestToast();
		assertEquals("您不是该设备的所有者，无法开锁", toast);
	}

	/** An operation of the test's own, against canned replies, shows how BaseOperation sorts them. */
	static class Probe extends BaseOperation {
		/**
		 * Records whether didSucceed ran and what body it got. The body stays null when the reply
		 * is not JSON.
		 */
		JSONObject body;
		boolean succeeded;

		@Override
		protected void initParams() {
			mSubUrl = "probe";
		}

		@Override
		protected void didSucceed(JSONObject json) {
			succeeded = true;
			body = json;
		}
	}

	public static class Recorder extends BaseActivity {
		/**
		 * fails counts didFail() calls and msg keeps the last didFail(msg) text, so the test can
		 * tell which failure path was taken.
		 */
		int fails;
		String msg;

		@Override
		public void didFail() {
			fails++;
		}

		@Override
		public void didFail(String msg) {
			this.msg = msg;
		}
	}

	@Test
	public void baseOperationSortsBodyEmptyErrorAndNonJsonReplies() throws Exception {
		// One shared slot holds the canned reply, and each case sets it before starting its
		// request.
		String[] reply = new String[1];
		try (AutoCloseable canned = cannedAppServer(reply)) {
			Recorder activity = Robolectric.buildActivity(Recorder.class).setup().get();

			reply[0] = "{\"head\":{\"code\":0,\"msg\":\"\"},\"body\":{\"price\":\"3\"}}";
			Probe ok = new Probe();
			ok.startPostRequest(activity);
			waitUntil(() -> ok.succeeded);
			assertEquals("3", ok.body.getString("price"));

			// A body with empty set to true calls didFail() with no message, and didSucceed never
			// runs.
			reply[0] = "{\"head\":{\"code\":0,\"msg\":\"\"},\"body\":{\"empty\":true}}";
			Probe empty = new Probe();
			empty.startPostRequest(activity);
			waitUntil(() -> activity.fails == 1);
			assertFalse(empty.succeeded);

			// A nonzero head code passes head.msg to didFail(msg).
			reply[0] = "{\"head\":{\"code\":3,\"msg\":\"设备不存在\"},\"body\":{}}";
			Probe error = new Probe();
			error.startPostRequest(activity);
			waitUntil(() -> activity.msg != null);
			assertEquals("设备不存在", activity.msg);
			assertFalse(error.succeeded);

			// A non-JSON reply still reaches didSucceed, but with a null body.
			reply[0] = "<html>not json</html>";
			Probe html = new Probe();
			html.startGetRequest(activity);
			waitUntil(() -> html.succeeded);
			assertNull(html.body);
		}
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A finger drag through the layout's own touch handling. */
	static void drag(View v, float from, float to) {
		// Sends DOWN at from, ten evenly spaced MOVEs and UP at to, 10 ms apart, with x fixed at
		// 100. A drag from 10 to 1010 passes 110, 210, and so on up to 1010.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, to, 0));
	}
}
