/*
 * Drives the intro activity through its next button, then builds the home activity from the very
 * intent the intro started, so the Ref extra reaches home as it does in the app. Home's rows are
 * found by polling. Each round idles the main looper and walks the decor view for visible text,
 * until the expected book appears. The same decor view is then drawn into a bitmap for the PNG.
 */
package selsatec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the launcher's intro goes on to the home screen, which lists the shipped books.
 * Also the README's start command: it prints the texts on the home screen and saves
 * target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void introGoesOnToHomeWithTheBooks() throws Exception {
        // setup() runs create, start and resume, so the intro's views exist before the click.
        ActivityController<IntroActivity> introController = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = introController.get();
        intro.findViewById(R.id.introNext).performClick();

        // Pops the intent the click started off the shadow's queue. If the click started nothing,
        // this is null and the next line throws.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("IntroActivity", next.getStringExtra("Ref"));

        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class, next).setup();
        HomeActivity home = homeController.get();
        // Polling ends as soon as Genesis is on screen. After 100 rounds, the last texts are
        // returned without failing.
        List<String> texts = waitForTexts(home, "Genesis");
        for (String text : texts)
            System.out.println(text);
        assertTrue(texts.contains("Exodus"));

        View window = home.getWindow().getDecorView();
        // Uses the decor view's laid-out size. The 360dp width at xhdpi, two pixels per dp, gives
        // 720 pixels across.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Resolved against the run's working directory. FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 changes nothing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        // Live activities would be recreated in later tests when the night mode changes.
        homeController.pause().stop().destroy();
        introController.pause().stop().destroy();
    }

    /** Idles the main looper until the loader's rows are on screen, then returns every text shown. */
    static List<String> waitForTexts(Activity activity, String expected) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 100 && !texts.contains(expected); i++) {
            // Each round sleeps 20 ms so a background load can post its result, idles the looper
            // to run it, then rebuilds the list from scratch. 100 rounds wait about two seconds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            texts.clear();
            collect(activity.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only the view's own visibility is checked, so a visible TextView inside a hidden parent
        // is still added. Buttons, being TextViews, add their labels too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
