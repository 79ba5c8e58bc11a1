/*
 * Checks that the package's launch intent targets MainActivity, and that starting home with that
 * intent shows the app name as title along with the four home tiles.
 */
package com.renrebex.papersclientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.renrebex.papersclientandroid.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends JobTest {

	@Test
	public void launcherOpensTheHomeScreenWithItsViews() {
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so this also checks which activity the
		// package declares as its launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity main = start(MainActivity.class, launch);
		assertEquals(string(R.string.app_name), ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		for (int id : new int[] { R.id.img_get_goods, R.id.img_my_center, R.id.img_my_fame, R.id.img_point_shop }) {
			assertNotNull(main.findViewById(id));
		}
	}
}
