/*
 * Start command, not a test (surefire's default includes do not match its name). It starts the
 * stand-in server and the app's launcher screen (MainActivity) under Robolectric against it, lets
 * the main looper run until the start-up requests have answered, prints the texts the home screen
 * shows (and any toast, dialog or next screen) and saves a screenshot to target/home.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrebex.papersclientandroid.activity.MainActivity;
import com.renrebex.papersclientandroid.modle.Device;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + StandInServer.shared().url());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        // Start-up requests: web machines, version check (then its details), ads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && (Device.getWebDevices() == null || (MainActivity.mIsUpdate && ShadowDialog.getLatestDialog() == null))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (int i = 0; i < 20; i++) { // the ads' reply and the video download
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("Home screen:");
        printTexts(main.getWindow().getDecorView());
        System.out.println("Web machines: " + (Device.getWebDevices() == null ? "none" : Device.getWebDevices().size()));
        System.out.println("New version: " + MainActivity.mIsUpdate);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("Next screen: " + (next == null ? "none" : next.getComponent().getShortClassName()));

        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
