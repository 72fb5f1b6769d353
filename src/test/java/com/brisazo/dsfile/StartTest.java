/*
 * Starts the app the way the launcher does and checks the licence outcomes of IntroActivity. start
 * waits out the splash delay and checks the refusal dialog. It then draws the activity window with
 * the dialog centred over it into a PNG and prints every visible text of both. The second test
 * calls the licence callback's error path directly and follows the retry dialog's OK to the main
 * screen. launch serves both tests and also checks that the manifest's launcher entry is
 * IntroActivity.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: the launcher activity that the manifest declares, opened as a user opens it. With the licence
 * server stand-in refusing, it ends at the unlicensed dialog. `mvn -B test -Dtest=StartTest#start` is the start
 * command: it writes target/start.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    private static IntroActivity launch() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so a manifest without the launcher
        // entry fails here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        assertEquals(IntroActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start and resume, as opening from the launcher would.
        return Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
    }

    @Test
    public void start() throws Exception {
        IntroActivity intro = launch();
        // the licence check runs a second after the splash shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(intro.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(intro.getString(R.string.unlicensed_dialog_body), shadowOf(dialog).getMessage().toString());
        // a refusal has no way round it: only OK, which ends the app
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);

        // The decor view is the activity's whole window; the dialog has its own window, drawn on
        // top of it.
        View screen = intro.getWindow().getDecorView();
        View box = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Translating by half the size difference centres the box: a box 600 pixels wide over a
        // screen 720 pixels wide is drawn from x = 60.
        canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
        box.draw(canvas);
        // The path is relative to the working directory the tests run in.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG ignores the quality argument; compress returns false if the write fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Start: " + png.getAbsolutePath());
        // Texts are printed depth-first, the window's first, then the dialog's.
        printTexts(screen);
        printTexts(box);
    }

    @Test
    public void applicationErrorOpensTheMainScreenWithoutTheLicence() {
        IntroActivity intro = launch();
        // Drives the callback's application-error path directly, without waiting for the delayed
        // check.
        intro.licenseCallback.applicationError(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The retry dialog's message begins with the retry text, and more may follow it.
        assertTrue(shadowOf(dialog).getMessage().toString()
                .startsWith(intro.getString(R.string.unlicensed_dialog_retry_body)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The extra 100 ms also runs tasks posted with a short delay, after which MainActivity has
        // been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The main screen starts without a licence extra, and the intro finishes.
        assertNull(started.getStringExtra("license"));
        assertTrue(intro.isFinishing());
    }

    private static void printTexts(View view) {
        // Walks the view tree depth-first and prints each shown TextView that has text; isShown
        // also requires every ancestor to be visible.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
