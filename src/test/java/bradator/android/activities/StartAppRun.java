/*
 * Drives a cold start of the app inside Robolectric on a fixed 360x640dp xhdpi screen and records
 * what each reached screen shows. startTheApp resets device state through LaunchScreenTest, starts
 * the launch screen, presses Skip and follows the intent that click recorded into MainActivity.
 * Each screen then goes through show, which hands the window's decor view to print for its text
 * and to shot for a PNG, then does the same for the latest dialog if one is still showing.
 */
package bradator.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android does (BradatorApplication, LaunchScreen, then MainActivity after the tutorial's Skip)
 * and prints the visible text of each screen it reaches, with a PNG of each in target/screens/. Not part of the test
 * suite (Surefire's name patterns don't match it); run it with
 * {@code mvn -o test -Dtest=StartAppRun -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppRun {

    @Test
    public void startTheApp() throws Exception {
        // freshDevice is instance setup in LaunchScreenTest, so it runs on a throwaway instance;
        // the static start then builds the launch screen on that state.
        new LaunchScreenTest().freshDevice();
        LaunchScreen launch = LaunchScreenTest.start();
        show(launch, "1-launch");
        launch.skipButton.performClick();
        // Robolectric records started activities instead of launching them, so the intent from the
        // Skip click is taken here and passed to buildActivity, which keeps its extras for
        // MainActivity.
        Intent next = shadowOf(launch).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs work posted during MainActivity's setup, such as dialogs or async results, so the
        // dump sees the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        show(main, "2-main");
    }

    static void show(Activity screen, String name) throws Exception {
        // Prints a header such as == 1-launch: LaunchScreen "title" before the screen's text
        // lines.
        System.out.println("== " + name + ": " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        View root = screen.getWindow().getDecorView();
        print(root);
        shot(root, name);
        // getLatestDialog can return a dialog from an earlier screen in this run, so the isShowing
        // check keeps dismissed ones out of the dump.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== " + name + " dialog:");
            print(dialog.getWindow().getDecorView());
            shot(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    static void print(View v) {
        // isShown is false when this view or any ancestor is not visible, so returning here skips
        // whole hidden subtrees.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("   " + ((TextView) v).getText());
        // Depth first in child index order, so text prints in the order of the view tree.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    static void shot(View root, String name) {
        try {
            // createBitmap throws for a zero width or height, as with a view that was never laid
            // out; the catch below turns that into a note line.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens", name + ".png");
            // Creates target/screens on the first shot; later calls find it already there.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   [screenshot " + file.getAbsolutePath() + "]");
        } catch (Throwable e) {
            System.out.println("   [no screenshot: " + e + "]");
        }
    }
}
