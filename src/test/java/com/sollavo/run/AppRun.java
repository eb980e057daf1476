/*
 * Starts the app under Robolectric with native graphics and saves an image of the home screen. The
 * splash activity is set up, and the activity it starts is read from the shadow application and
 * built from that intent. The main looper is then idled for about two seconds of real time so that
 * content loaded in the background can arrive. Finally the decor view's visible text is printed
 * and the view is drawn at 1080x1920 into a PNG.
 */
package com.sollavo.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.testing.TestEnv;
import com.sollavo.v2.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would (README): the server replacement runs, SplashActivity opens the home
 * screen, and what the home screen shows is printed and saved as target/screenshot.png.
 * Run with: mvn test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void startTheApp() throws Exception {
        TestEnv.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] home = new Intent[1];
        // The splash screen may start the home activity later, so its intent is polled. The
        // one-element array lets the lambda store the intent it found.
        TestEnv.await(() -> (home[0] = shadowOf(app).getNextStartedActivity()) != null);
        Activity activity = Robolectric.buildActivity(
                Class.forName(home[0].getComponent().getClassName()).asSubclass(Activity.class), home[0]).setup().get();
        // 100 rounds of idling with 20 ms sleeps give background work time to post its results to
        // the main thread.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Home screen: " + activity.getClass().getSimpleName());
        print(root, "  ");
        // Measuring and laying out at an exact 1080x1920 gives the tree a size before drawing,
        // since no display has sized it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list of texts in tree
                // order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
