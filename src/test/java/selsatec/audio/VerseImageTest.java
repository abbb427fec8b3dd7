/*
 * Starts VerseActivity under Robolectric and checks what it shows and what it starts. This covers
 * the quoted verse and reference, the background chosen by imgBg, random verses without extras,
 * and the reload, share, tap and back actions. Backgrounds are told apart by the top-left pixel of
 * each of the four drawables. Shared images are decoded back from their FileProvider URI and
 * compared in size and colour with the on-screen layout. Permission requests are answered through
 * the activity's shadow, as the system would answer them. answerPermission and verseIntent are
 * package-level, so other tests can build on them.
 */
package selsatec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The verse as an image: VerseActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VerseImageTest {

    /**
     * Every extras-driven test expects this text, shown wrapped in double quotes.
     */
    private static final String TEXT = "In the beginning God created the heaven and the earth.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps the first test's cache folder in a static map; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is not there, failing every
        // test at this step.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Answers the permission request the activity started, as the system does. */
    static void answerPermission(Activity activity, String permission, boolean granted) {
        // The activity's request appears as a started intent with this action. Popping it here
        // also leaves only the share chooser for the later checks.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // Only a granted answer changes the application's permissions; a denied one leaves them as
        // they were.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Delivers one permission name with one result, under the extra keys of the platform's
        // permission request result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /**
     * Fixes the verse as Genesis 1:1 of a 50-chapter book. imgBg picks background 1 to 4.
     */
    static Intent verseIntent(int background) {
        return new Intent(RuntimeEnvironment.getApplication(), VerseActivity.class)
                .putExtra("v_text", TEXT).putExtra("b_name", "Genesis").putExtra("v_number", 1)
                .putExtra("c_number", 1).putExtra("b_id", 1).putExtra("ChapQuant", 50).putExtra("imgBg", background);
    }

    private static VerseActivity start(Intent intent) {
        // The extra idle runs whatever the activity posted to the main looper while it started.
        VerseActivity activity = Robolectric.buildActivity(VerseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(VerseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shownBackground(VerseActivity activity) {
        // The cast throws if the background is not a BitmapDrawable.
        return ((BitmapDrawable) activity.findViewById(R.id.verseImg).getBackground()).getBitmap().getPixel(0, 0);
    }

    private int background(int id) {
        // Maps imgBg 1..4 to index 0..3; for example background(3) decodes verse_bg_3. An id of 0
        // or 5 throws ArrayIndexOutOfBoundsException.
        int[] res = {R.drawable.verse_bg_1, R.drawable.verse_bg_2, R.drawable.verse_bg_3, R.drawable.verse_bg_4};
        return BitmapFactory.decodeResource(app.getResources(), res[id - 1]).getPixel(0, 0);
    }

    @Test
    public void showsTheQuotedVerseSizedByLengthWithItsReferenceOverTheChosenBackground() {
        VerseActivity activity = start(verseIntent(3));
        TextView verse = activity.findViewById(R.id.verseTitle);
        assertEquals("\"" + TEXT + "\"", verse.getText().toString());
        // AppHelper gives the size in sp for the quoted text at a base of 15. At xhdpi with the
        // default font scale one sp is two pixels, so s sp must show as about 2s pixels, within
        // half a pixel.
        float sp = AppHelper.INSTANCE.getTextSize(15, "\"" + TEXT + "\"");
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, app.getResources().getDisplayMetrics()),
                verse.getTextSize(), 0.5f);
        assertEquals("Genesis 1:1", text(activity, R.id.verseNumber));
        assertEquals(background(3), shownBackground(activity));
        assertTrue(background(3) != background(1) && background(3) != background(2) && background(3) != background(4));
    }

    @Test
    public void withoutExtrasAndOnReloadShowsAVersePickedAtRandom() {
        Set<String> shown = new HashSet<>();
        Intent intent = new Intent(app, VerseActivity.class);
        // Each round feeds the reload button's extras-free intent back in, so all twelve launches
        // draw their own random verse.
        for (int i = 0; i < 12; i++) {
            VerseActivity activity = start(intent);
            String verse = text(activity, R.id.verseNumber) + " " + text(activity, R.id.verseTitle);
            // A missing book name, verse or text would show up as the word null in this joined
            // string.
            assertFalse(verse, verse.contains("null"));
            shown.add(verse);
            activity.findViewById(R.id.btn_reload).performClick();
            intent = shadowOf(activity).getNextStartedActivity();
            assertNull(intent.getExtras());
        }
        // Needs at least two different verses among the twelve. The message lists all verses seen.
        assertTrue(shown.toString(), shown.size() > 1);
    }

    @Test
    public void reloadShowsTheSameVerseOnAnotherBackground() {
        // Whatever background the app picks here, reload must then choose a different one in 1..4.
        int shown = AppHelper.INSTANCE.getBackgroundImage(app);
        VerseActivity activity = start(verseIntent(shown));
        activity.findViewById(R.id.btn_reload).performClick();
        // Reload finishes this activity and starts a new VerseActivity instead of updating in
        // place.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerseActivity.class.getName(), next.getComponent().getClassName());
        int picked = next.getIntExtra("imgBg", 0);
        assertTrue(picked >= 1 && picked <= 4 && picked != shown);
        VerseActivity reloaded = start(next);
        assertEquals("\"" + TEXT + "\"", text(reloaded, R.id.verseTitle));
        assertEquals("Genesis 1:1", text(reloaded, R.id.verseNumber));
        assertEquals(background(picked), shownBackground(reloaded));
    }

    @Test
    public void shareButtonsWithThePermissionSendTheImageToTheirApp() throws Exception {
        // Holding the permission from the start means no request is made, so each click goes
        // straight to the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String pkg : new String[]{"com.whatsapp", "com.facebook.katana", "com.instagram.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        VerseActivity activity = start(verseIntent(2));
        int[] buttons = {R.id.btn_whats, R.id.btn_face, R.id.btn_ig, R.id.btn_share};
        // null pairs with btn_share: its send intent must carry no package, leaving the choice to
        // the chooser.
        String[] targets = {"com.whatsapp", "com.facebook.katana", "com.instagram.android", null};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertSharedImage(activity, targets[i]);
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void afterThePermissionAnswerTheImageIsShared() throws Exception {
        VerseActivity activity = start(verseIntent(2));
        // Request codes follow this order: btn_share 12, btn_face 13, btn_whats 14, btn_ig 15.
        int[] buttons = {R.id.btn_share, R.id.btn_face, R.id.btn_whats, R.id.btn_ig};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(12 + i, shadowOf(activity).getLastRequestedPermission().requestCode);
            // Denied answers share as well.
            answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, i == 3);
            // Whatever the answer, the send intent has no target package, even for the brand
            // buttons. Only the last answer, for btn_ig, is a grant.
            assertSharedImage(activity, null);
        }
    }

    private void assertSharedImage(VerseActivity activity, String target) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(target, share.getPackage());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image travels as a content URI of the app's FileProvider, not as a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("selsatec.audio.fileprovider", uri.getAuthority());
        // Left open: closing a provider's stream needs java.io opened to Robolectric.
        Bitmap image = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri));
        View layout = activity.findViewById(R.id.verseImg);
        // The shared JPEG is the verse layout rendered at its own pixel size.
        assertEquals(layout.getWidth(), image.getWidth());
        assertEquals(layout.getHeight(), image.getHeight());
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) within 12 each, since JPEG
        // shifts colours slightly; alpha is not compared. For example, expected 0xFF336699 and
        // pixel 0xFF34679A pass.
        int expected = background(2), pixel = image.getPixel(2, 2);
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals((expected >> shift) & 0xff, (pixel >> shift) & 0xff, 12);
    }

    @Test
    public void tapsOpenTheReaderAtTheVerseOrHome() {
        VerseActivity activity = start(verseIntent(1));
        for (int id : new int[]{R.id.verseTitle, R.id.verseNumber}) {
            // Both the verse text and its reference open the reader at the verse, with Ver and
            // Daily both set to 1.
            activity.findViewById(id).performClick();
            Intent reader = shadowOf(activity).getNextStartedActivity();
            ReaderTest.assertReader(reader, 1, 1, 50, "Genesis");
            assertEquals(1, reader.getIntExtra("Ver", 0));
            assertEquals(1, reader.getIntExtra("Daily", 0));
        }
        for (int id : new int[]{R.id.imgVerse, R.id.bibleName}) {
            // The logo and the Bible name go to the home screen instead.
            activity.findViewById(id).performClick();
            assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backGoesHomeOnlyWithoutAReferrer() {
        VerseActivity activity = start(verseIntent(1));
        // Without a ref extra, back starts HomeActivity and finishes.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With any ref, here Verses, back only finishes and starts nothing.
        VerseActivity referred = start(verseIntent(1).putExtra("ref", "Verses"));
        referred.onBackPressed();
        assertNull(shadowOf(referred).getNextStartedActivity());
        assertTrue(referred.isFinishing());
    }

    @Test
    public void stateSurvivesRecreate() {
        // With no extras, the verse and background are random, so only their survival is checked,
        // across four recreations in a row.
        ActivityController<VerseActivity> controller = Robolectric.buildActivity(VerseActivity.class,
                new Intent(app, VerseActivity.class)).setup();
        String verse = text(controller.get(), R.id.verseTitle);
        int shown = shownBackground(controller.get());
        for (int i = 0; i < 4; i++) {
            // recreate passes through saved instance state. A verse or background drawn again
            // would fail the equality checks.
            controller.recreate();
            assertEquals(verse, text(controller.get(), R.id.verseTitle));
            assertEquals(shown, shownBackground(controller.get()));
        }
    }
}
