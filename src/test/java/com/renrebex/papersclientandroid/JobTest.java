package com.renrebex.papersclientandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PaasClient;
import com.avos.avoscloud.okhttp.Dispatcher;
import com.avos.avoscloud.okhttp.OkHttpClient;
import com.renrebex.papersclientandroid.activity.MainActivity;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.operation.BaseOperation;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Shared set-up of the job tests: fresh stand-in data, no user, and ways to wait for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	protected StandInServer server;

	@Before
	public void freshState() throws Exception {
		server = StandInServer.shared();
		sdkRequestsDone();
		server.reset();
		AVUser.logOut();
		MainActivity.mIsUpdate = false;
	}

	/**
	 * Waits until the LeanCloud requests that the last test left running have ended: a late user
	 * reply would make that user current again in this test.
	 */
	private static void sdkRequestsDone() throws Exception {
		java.lang.reflect.Field client = PaasClient.AVHttpClient.class.getDeclaredField("client");
		client.setAccessible(true);
		Dispatcher requests = ((OkHttpClient) client.get(PaasClient.storageInstance().clientInstance()))
				.getDispatcher();
		long end = System.currentTimeMillis() + 10000;
		while (requests.getRunningCallCount() + requests.getQueuedCallCount() > 0
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** Runs the main looper until the condition holds (replies come from other threads). */
	protected void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Clicks a button of the newest AlertDialog; its click arrives through the main looper. */
	protected void clickDialog(int which) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Points the app server's routes at a server of the test's own that answers every request
	 * with reply[0]; closing it points them back.
	 */
	protected AutoCloseable cannedAppServer(String[] reply) throws java.io.IOException {
		com.sun.net.httpserver.HttpServer canned = com.sun.net.httpserver.HttpServer
				.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		canned.createContext("/", ex -> {
			byte[] b = reply[0].getBytes(java.nio.charset.StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		canned.start();
		String root = BaseOperation.ROOT_URL;
		BaseOperation.ROOT_URL = "http://127.0.0.1:" + canned.getAddress().getPort() + "/index.php?r=";
		return () -> {
			BaseOperation.ROOT_URL = root;
			canned.stop(0);
		};
	}

	protected String string(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	protected User logIn(String username) throws Exception {
		return AVUser.logIn(username, "123456", User.class);
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent());
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), cls);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen that the activity asked to open next, or null. */
	protected Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
