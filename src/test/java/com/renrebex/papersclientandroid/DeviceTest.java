/*
 * Exercises the paper-machine screens against the shared test server, which JobTest resets before
 * each test. It covers the machine count that the main screen caches and the user page shows, the
 * paged and searchable machine list, scanning a code into the search field, unlocking, and editing
 * a machine. Each test logs in a user and starts activities directly or from the intent the
 * previous screen started. It then idles the main looper through waitUntil until a server reply
 * shows up in views, the cache or a toast. Server records are changed mid-test so that a refresh
 * must read them again.
 */
package com.renrebex.papersclientandroid;

import static com.renrebex.papersclientandroid.PlumbingTest.drag;
import static com.renrebex.papersclientandroid.PlumbingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrebex.papersclientandroid.activity.CaptureActivity;
import com.renrebex.papersclientandroid.activity.DeviceDetailActivity;
import com.renrebex.papersclientandroid.activity.DeviceListActivity;
import com.renrebex.papersclientandroid.activity.MainActivity;
import com.renrebex.papersclientandroid.activity.UserHomeActivity;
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

public class DeviceTest extends JobTest {

	/**
	 * The application's ACache, the store the screens write "deviceCount" into, so the test sees
	 * what the app saved.
	 */
	private ACache cache() {
		return ACache.get(RuntimeEnvironment.getApplication());
	}

	/** Text of view id in list row i. */
	private static String row(ListView rows, int i, int id) {
		// Builds a new row view from the adapter (convertView null) instead of reading an
		// on-screen child, so rows scrolled out of view can be checked too; the cast fails if id
		// is not a TextView.
		return ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(id)).getText().toString();
	}

	private ListView openList() throws Exception {
		// The first user's list opens with a first page of 10 machines.
		logIn("13800000001");
		return rows(start(DeviceListActivity.class));
	}

	private ListView rows(DeviceListActivity list) {
		ListView rows = list.findViewById(R.id.content_view);
		// The list stays empty until the server replies; waitUntil fails with "timed out" after 10
		// seconds.
		waitUntil(() -> rows.getCount() == 10);
		return rows;
	}

	@Test
	public void countIsCachedByHomeAndShownOnUserPageUntilLogout() throws Exception {
		logIn("13800000001");
		start(MainActivity.class);
		// The main screen stores the count as a string; the first user owns 12 machines on the
		// test server.
		waitUntil(() -> "12".equals(cache().getAsString("deviceCount")));

		UserHomeActivity home = start(UserHomeActivity.class);
		assertEquals(View.VISIBLE, home.findViewById(R.id.rl_device).getVisibility());
		assertEquals("12台", text(home, R.id.tv_device_count));
		// Giving machine A012 to the second user means a refresh must drop the count from 12 to
		// 11, which only happens if the page reads the server again.
		server.device("A012").put("owner", server.user("13800000002").get("objectId"));
		home.onRefresh();
		waitUntil(() -> "11台".equals(text(home, R.id.tv_device_count)));
		assertEquals("11", cache().getAsString("deviceCount"));

		// A new user page shows 11 at once, taken from the cache that the refresh wrote.
		UserHomeActivity again = start(UserHomeActivity.class);
		assertEquals("11台", text(again, R.id.tv_device_count));
		again.findViewById(R.id.rl_loginout).performClick();
		// Confirming logout finishes the page, clears the current user and removes the cached
		// count.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		assertNull(User.getCurrentUser());
		assertNull(cache().getAsString("deviceCount"));

		// The third user owns no machines: the refresh caches "0" and the machines row is hidden.
		logIn("13800000003");
		UserHomeActivity none = start(UserHomeActivity.class);
		none.onRefresh();
		waitUntil(() -> "0".equals(cache().getAsString("deviceCount")));
		assertEquals(View.GONE, none.findViewById(R.id.rl_device).getVisibility());
	}

	@Test
	public void userPageRowOpensListOfMyMachines() throws Exception {
		logIn("13800000001");
		UserHomeActivity home = start(UserHomeActivity.class);
		home.findViewById(R.id.rl_device).performClick();
		Intent open = next(home);
		assertEquals(DeviceListActivity.class.getName(), open.getComponent().getClassName());
		// Started with the user page's own intent, the list takes the "my machines" title.
		DeviceListActivity list = start(DeviceListActivity.class, open);
		assertEquals("我的发纸机", text(list, R.id.tv_title));
		ListView rows = rows(list);
		// Rows come in machine-number order: the first page runs from A001 to A010.
		assertEquals("A001", row(rows, 0, R.id.tv_no_desc));
		assertEquals("21包", row(rows, 0, R.id.tv_goods_num));
		assertEquals("北京市海淀区中关村大街1号", row(rows, 0, R.id.tv_address));
		assertEquals("0包", row(rows, 1, R.id.tv_goods_num));
		assertEquals("A010", row(rows, 9, R.id.tv_no_desc));
	}

	@Test
	public void laterPagesAppendEmptyPageChangesNothingPageZeroReplaces() throws Exception {
		logIn("13800000001");
		// Built with visible(), unlike start(), so the pull layout is laid out and
		// pull.getHeight() is non-zero for the drag below.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().visible().get();
		ListView rows = rows(list);
		View pull = list.findViewById(R.id.refresh_view);
		// Scrolling to the last row lets an upward drag load more instead of refreshing; the 100
		// ms idle lets the scroll settle first.
		rows.setSelection(9);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Drags from 10 px above the bottom to the top; page two adds the remaining 2 of 12
		// machines after the first 10.
		drag(pull, pull.getHeight() - 10, 0);
		waitUntil(() -> rows.getCount() == 12);
		assertEquals("A001", row(rows, 0, R.id.tv_no_desc));
		assertEquals("A012", row(rows, 11, R.id.tv_no_desc));
		// Lets the load-state footer finish before the next pull.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		rows.setSelection(11);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The third page is empty: the footer goes from loading to succeeded, but the 12 rows stay
		// as they are.
		drag(pull, pull.getHeight() - 10, 0);
		assertEquals(string(R.string.loading), text(list, R.id.loadstate_tv));
		waitUntil(() -> string(R.string.load_succeed).equals(text(list, R.id.loadstate_tv)));
		assertEquals(12, rows.getCount());
		assertEquals("A012", row(rows, 11, R.id.tv_no_desc));

		server.device("A001").put("address", "新地址");
		// Search with the code field untouched reloads page zero, replacing all 12 rows with the
		// first 10 and showing the changed address.
		list.findViewById(R.id.btn_search).performClick();
		waitUntil(() -> rows.getCount() == 10);
		assertEquals("新地址", row(rows, 0, R.id.tv_address));
	}

	@Test
	public void searchShowsThatMachineOrNotFound() throws Exception {
		ListView rows = openList();
		// The ListView's context is the activity that owns it.
		DeviceListActivity list = (DeviceListActivity) rows.getContext();
		TextView code = list.findViewById(R.id.tv_code);
		code.setText("A005");
		list.findViewById(R.id.btn_search).performClick();
		waitUntil(() -> rows.getCount() == 1);
		assertEquals("A005", row(rows, 0, R.id.tv_no_desc));
		assertEquals("25包", row(rows, 0, R.id.tv_goods_num));

		code.setText("B001");
		list.findViewById(R.id.btn_search).performClick();
		// An unknown code gives a toast and an emptied list, and the last dialog shown is closed
		// again.
		waitForToast("没有该设备");
		assertEquals(0, rows.getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void scanFillsTheSearchField() throws Exception {
		ListView rows = openList();
		DeviceListActivity list = (DeviceListActivity) rows.getContext();
		list.findViewById(R.id.btn_sweep).performClick();
		Intent scan = next(list);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scan request carries an extra keyed by OperationType.DeviceCode's value.
		assertTrue(scan.hasExtra(OperationType.DeviceCode.getValue()));
		// Returns a result as the capture screen would, with code "A003".
		shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "A003"));
		assertEquals("A003", text(list, R.id.tv_code));
	}

	@Test
	public void unlockAsksThenUnlocksOnOkAndCancelDoesNothing() throws Exception {
		ListView rows = openList();
		// Row 2 is machine A003, as the dialog message below confirms.
		View unlock = rows.getAdapter().getView(2, null, rows).findViewById(R.id.btn_unlock);
		unlock.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定对编号为A003的设备开锁吗?", shadowOf(ask).getMessage().toString());
		// Cancel: after 500 ms there is no toast and no dialog newer than the question.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(ask, ShadowDialog.getLatestDialog());

		unlock.performClick();
		// OK sends the unlock; the success toast appears and the last dialog is closed.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitForToast(string(R.string.unlock_succeed));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void editSavesAddressAndAddedPacksAndUpdatesTheRow() throws Exception {
		ListView rows = openList();
		DeviceListActivity list = (DeviceListActivity) rows.getContext();
		// Two rounds on row 0 (A001, 21 packs): adding "5" makes 26; an empty add keeps 26, and
		// the second round's detail screen already shows 26 from the first save.
		for (String add : new String[] {"5", ""}) {
			shadowOf(rows).performItemClick(0);
			// The detail screen is started for a result, so the edited values can come back to the
			// list.
			Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
			assertEquals(DeviceDetailActivity.class.getName(), open.getComponent().getClassName());
			// start() calls setClass on the intent it is given, so a copy is passed and open stays
			// unchanged for receiveResult below.
			DeviceDetailActivity detail = start(DeviceDetailActivity.class, new Intent(open));
			assertEquals("编号A001", text(detail, R.id.tv_title));
			assertEquals(add.isEmpty() ? "26" : "21", text(detail, R.id.tv_goods_num));
			((TextView) detail.findViewById(R.id.et_address)).setText("新地址" + add);
			((TextView) detail.findViewById(R.id.et_add_num)).setText(add);
			// Both rounds show the same toast text, so the old toast is cleared and waitForToast
			// must see a new one.
			ShadowToast.reset();
			detail.findViewById(R.id.btn_right_operation).performClick();
			waitForToast(string(R.string.modif_succeed));
			assertTrue(detail.isFinishing());
			// 21 + 5 in the first round, then + nothing in the second.
			assertEquals(26, server.device("A001").get("paperCount"));
			assertEquals("新地址" + add, server.device("A001").get("address"));
			// Hands the detail screen's result back to the list, which updates row 0 without
			// reloading.
			shadowOf(list).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
			assertEquals("26包", row(rows, 0, R.id.tv_goods_num));
			assertEquals("新地址" + add, row(rows, 0, R.id.tv_address));
		}
	}
}
