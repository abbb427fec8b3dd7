/*
 * Exercises ReaderActivity under Robolectric with native graphics and a tall screen, so a whole
 * chapter lays out and rows can be drawn and hit-tested. Each test builds the intent the app sends
 * through reader and opens it with open. open records the controller for teardown, and loaded
 * waits until the list has rows. Actions go through the screen's own views, dialogs and menus,
 * each followed by an idle or a polling loop. Results are then read from views, from started
 * intents, from preferences and from rows of versiculos. The Speech shadow stands in for
 * TextToSpeech across the class.
 */
package selsatec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import com.facebook.FacebookActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The chapter reader, opened with the extras the app sends, on the shipped data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReaderTest.Speech.class, qualifiers = "w360dp-h1200dp")
public class ReaderTest {

    /** The engine as on a device: speaking until stopped; a null text is refused. */
    @Implements(TextToSpeech.class)
    public static class Speech extends ShadowTextToSpeech {
        @Implementation
        protected int speak(CharSequence text, int mode, Bundle params, String id) {
            // A null text returns ERROR and is not recorded. Any other text goes to the stock
            // shadow, which records it in the spoken list.
            return text == null ? TextToSpeech.ERROR : super.speak(text, mode, params, id);
        }

        @Implementation
        protected boolean isSpeaking() {
            // Reports speaking from the first text spoken until stop is called. Before any speech
            // it is false.
            return getLastSpokenText() != null && !isStopped();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private ActivityController<ReaderActivity> controller;
    /**
     * Every reader opened, not only the latest, so that destroyReaders can shut them all down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        // Opens the database before any screen starts. Tests then seed notes and marks through
        // further BibleDatabase instances.
        new BibleDatabase(app).open();
        // The preferences where the reader keeps its toggles, font size and the "last" plus book
        // name chapter keys checked below.
        prefs = AppHelper.INSTANCE.getPreferences(app);
    }

    /** Live readers would be recreated in later tests when the night mode changes. */
    @After
    public void destroyReaders() {
        for (ActivityController<?> live : controllers)
            live.pause().stop().destroy();
    }

    /**
     * Builds the extras the reader reads. Tests pass 0 for Ver and Daily unless they check a jump
     * to a verse or the daily launch.
     */
    static Intent reader(int book, int chap, int ver, int quant, String name, int daily) {
        return new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("Book", book)
                .putExtra("Chap", chap).putExtra("Ver", ver).putExtra("ChapQuant", quant)
                .putExtra("BookName", name).putExtra("Daily", daily);
    }

    private ReaderActivity open(Intent intent) throws InterruptedException {
        // Replaces the controller field that loaded reads, so opening a second reader makes it the
        // current one.
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        controllers.add(controller);
        return loaded();
    }

    private ReaderActivity genesis() throws InterruptedException {
        return open(reader(1, 1, 0, 50, "Genesis", 0));
    }

    /**
     * After an idle, polls up to 150 times at 20 ms until the list has at least two children, the
     * header and a first verse. Tests call it again after a toggle and go on with the instance it
     * returns.
     */
    private ReaderActivity loaded() throws InterruptedException {
        idle();
        ReaderActivity a = controller.get();
        for (int i = 0; i < 150 && list(a).getChildCount() < 2; i++)
            pause();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() throws InterruptedException {
        Thread.sleep(20);
        idle();
    }

    private static ListView list(ReaderActivity a) {
        return a.findViewById(android.R.id.list);
    }

    private static View row(ReaderActivity a, int verse) {
        // List positions equal verse numbers because position 0 is the header. Subtracting the
        // first visible position turns a position into a child index: verse 3 with nothing
        // scrolled is child 3.
        return list(a).getChildAt(verse - list(a).getFirstVisiblePosition());
    }

    private static TextView view(View row, int id) {
        return row.findViewById(id);
    }

    private static String text(View row, int id) {
        return view(row, id).getText().toString();
    }

    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static void waitMark(ReaderActivity a, int verse, String mark) throws InterruptedException {
        // The row's mark text holds the stored colour as a decimal string, or "0" when unmarked.
        // The loop waits for the row to rebind after the database write, for at most about 3 s.
        for (int i = 0; i < 150 && !text(row(a, verse), R.id.ver_mark).equals(mark); i++)
            pause();
        assertEquals(mark, text(row(a, verse), R.id.ver_mark));
    }

    private static void waitCount(ReaderActivity a, int count) throws InterruptedException {
        // Waits for the adapter count, then pauses once more so the rows bind before the assert.
        for (int i = 0; i < 150 && list(a).getAdapter().getCount() != count; i++)
            pause();
        pause();
        assertEquals(count, list(a).getAdapter().getCount());
    }

    private static boolean shows(ReaderActivity a, String text) throws InterruptedException {
        return StartTest.waitForTexts(a, text).contains(text);
    }

    private static void sheet(ReaderActivity a, int verse, int button) {
        // Clicking the item with its own id opens the verse sheet for that verse. The given button
        // is then clicked inside the sheet.
        list(a).performItemClick(row(a, verse), verse, list(a).getItemIdAtPosition(verse));
        idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private static ListView rowMenu(ReaderActivity a, int verse) {
        // The row's menu icon opens an AlertDialog whose list items are MenuItems.
        row(a, verse).findViewById(R.id.ver_menu).performClick();
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Returns -1 when the item is absent, which the WhatsApp test checks for.
     */
    private static int index(ListView menu, int id) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id)
                return i;
        return -1;
    }

    private static String title(ListView menu, int id) {
        return ((MenuItem) menu.getAdapter().getItem(index(menu, id))).getTitle().toString();
    }

    private static void pick(ListView menu, int id) {
        // Clicks by position, so the id is first turned into an index. No view is passed.
        menu.performItemClick(null, index(menu, id), 0);
        idle();
    }

    private Intent started(ReaderActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private String stored(String column, String verseId) {
        // Reads one column of a versiculos row by id, bypassing the screen. For example,
        // stored("mark", "2") gives the stored mark of Genesis 1:2 as text.
        return DatabaseUtils.stringForQuery(new BibleDatabase(app).db(), "SELECT " + column + " FROM versiculos WHERE _id = ?", new String[]{verseId});
    }

    /**
     * Static so ListsTest can reuse it. Ver is left to callers that care about it.
     */
    static void assertReader(Intent i, int book, int chap, int quant, String name) {
        assertEquals(ReaderActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(book, i.getIntExtra("Book", 0));
        assertEquals(chap, i.getIntExtra("Chap", 0));
        assertEquals(quant, i.getIntExtra("ChapQuant", 0));
        assertEquals(name, i.getStringExtra("BookName"));
    }

    private static Menu topMenu(ReaderActivity a) {
        // The top menu belongs to the toolbar that serves as the action bar.
        return ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private static void swipe(ReaderActivity a, float from, float to) {
        View row = row(a, 2);
        // The y coordinate is the middle of verse 2's row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            list(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 15 * i, actions[i], from + (to - from) * i / 2, y, 0));
        idle();
    }

    private static View content(int id) {
        // The dialog container's first child is the editor field or the chapter grid.
        return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(id)).getChildAt(0);
    }

    private static EditText noteField() {
        return (EditText) content(androidx.appcompat.R.id.custom);
    }

    private static void saveNote(String note) {
        noteField().setText(note);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private int notesListed() {
        // The count of rows the provider returns for the notes URI tells whether a note is stored.
        try (Cursor c = app.getContentResolver().query(BibleProvider.NOTES_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void showsVersesWithHeaderCommentAndNote() throws Exception {
        // A note with a "|" in it: only "Day one" must show.
        new BibleDatabase(app).setNote(1, "Day one|kept");
        ReaderActivity a = genesis();
        List<String> texts = StartTest.waitForTexts(a, "The Creation");
        assertTrue(texts.contains("Genesis 1"));
        assertTrue(texts.contains("See also Psalms 2:7."));
        assertTrue(texts.contains("Day one"));
        assertEquals("In the beginning God created the heaven and the earth.", text(row(a, 1), R.id.ver_texto));
        // Verse 2 has no heading, so its heading view is GONE.
        assertEquals(View.GONE, view(row(a, 2), R.id.ver_head).getVisibility());
    }

    @Test
    public void togglesPersistAndRecreate() throws Exception {
        new BibleDatabase(app).setNote(1, "Day one");
        ReaderActivity a = genesis();
        // Each toggle recreates the reader, hence the fresh loaded after each one.
        a.findViewById(R.id.comments).performClick();
        a = loaded();
        assertFalse(prefs.getBoolean("showComments", true));
        assertEquals(View.GONE, view(row(a, 1), R.id.ver_com).getVisibility());
        topMenu(a).performIdentifierAction(R.id.note, 0);
        a = loaded();
        assertEquals(View.GONE, view(row(a, 1), R.id.ver_nota).getVisibility());
        a.findViewById(R.id.numbers).performClick();
        a = loaded();
        // Numbers become INVISIBLE and keep their space, while comments and notes become GONE.
        assertEquals(View.INVISIBLE, view(row(a, 1), R.id.ver_numero).getVisibility());
        // A new reader still hides comments, and the menu offers to show them, so the setting
        // persists in prefs.
        a = genesis();
        assertEquals(View.GONE, view(row(a, 1), R.id.ver_com).getVisibility());
        assertEquals("Show comments", topMenu(a).findItem(R.id.comen).getTitle().toString());
    }

    @Test
    public void fontSizeApplies() throws Exception {
        prefs.edit().putInt("fontSize", 20).apply();
        ReaderActivity a = genesis();
        float sp = a.getResources().getDisplayMetrics().scaledDensity;
        // The text size is in sp. The heading is 3 larger and the comment 4 smaller, so 20 gives
        // 23 and 16.
        assertEquals(20 * sp, view(row(a, 1), R.id.ver_texto).getTextSize(), 0.1);
        assertEquals(23 * sp, view(row(a, 1), R.id.ver_head).getTextSize(), 0.1);
        assertEquals(16 * sp, view(row(a, 1), R.id.ver_com).getTextSize(), 0.1);
    }

    @Test
    public void prevAndNextButtonsMoveAChapter() throws Exception {
        ReaderActivity a = genesis();
        a.findViewById(R.id.prev).performClick();
        // Genesis 1 has no previous chapter, so nothing starts.
        assertNull(started(a));
        a.findViewById(R.id.next).performClick();
        assertReader(started(a), 1, 2, 50, "Genesis");
        // Moving stores the new chapter as text under "last" plus the book name.
        assertEquals("2", prefs.getString("lastGenesis", null));
        a = open(reader(19, 1, 0, 150, "Psalms", 0));
        a.findViewById(R.id.prev).performClick();
        // From Psalms 1, prev goes to the last chapter of the previous book: Job, chapter 42 of
        // 42.
        assertReader(started(a), 18, 42, 42, "Job");
        assertEquals("42", prefs.getString("lastJob", null));
    }

    @Test
    public void swipesMoveAcrossBooksUpToTheEnds() throws Exception {
        ReaderActivity a = open(reader(63, 1, 0, 1, "2 John", 0));
        // A leftward swipe moves forward. 2 John has a single chapter, so it crosses to 3 John 1.
        swipe(a, 250, 30);
        assertReader(started(a), 64, 1, 1, "3 John");
        assertEquals("1", prefs.getString("last3 John", null));
        a = open(reader(64, 1, 0, 1, "3 John", 0));
        swipe(a, 30, 250);
        assertReader(started(a), 63, 1, 1, "2 John");
        assertEquals("1", prefs.getString("last2 John", null));
        // Opened without waiting for rows, since only the next button is needed. Next on the last
        // chapter of the last book starts nothing.
        controllers.add(controller = Robolectric.buildActivity(ReaderActivity.class, reader(66, 22, 0, 22, "Revelation", 0)).setup());
        a = controller.get();
        a.findViewById(R.id.next).performClick();
        assertNull(started(a));
    }

    @Test
    public void verseTapMarksWithAColourAndTapAgainUnmarks() throws Exception {
        ReaderActivity a = genesis();
        sheet(a, 2, R.id.yellow);
        int yellow = a.getResources().getColor(R.color.colorMarkYellow);
        // The mark column stores the colour int as text.
        assertEquals(String.valueOf(yellow), stored("mark", "2"));
        assertTrue(shows(a, "Verse highlighted"));
        waitMark(a, 2, String.valueOf(yellow));
        assertEquals(yellow, background(row(a, 2)));
        // Tapping a marked verse removes the highlight at once, with no sheet.
        list(a).performItemClick(row(a, 2), 2, 2);
        assertEquals("0", stored("mark", "2"));
        assertTrue(shows(a, "Highlight removed"));
        waitMark(a, 2, "0");
        assertEquals(a.getResources().getColor(R.color.colorWhite), background(row(a, 2)));
    }

    // By night the page is dark and a mark stored by day is darkened, all under light text; the sheet keeps dark labels.
    @Test
    public void nightModeKeepsVersesMarksAndTheSheetReadable() throws Exception {
        int yellow = app.getResources().getColor(R.color.colorMarkYellow);
        // The mark is stored before night mode is set, as it would be by day.
        new BibleDatabase(app).setMark("2", yellow);
        prefs.edit().putInt("modType", AppCompatDelegate.MODE_NIGHT_YES).apply();
        // The default night mode is global, so finally restores it, and destroyReaders stops
        // readers that would otherwise be recreated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        try {
            ReaderActivity a = genesis();
            for (int verse = 1; verse <= 2; verse++) {
                View row = row(a, verse);
                // Draws the row into a bitmap so the colour actually shown can be read. Pixel
                // (1,1) is taken as the page colour.
                Bitmap shown = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
                row.draw(new Canvas(shown));
                int page = shown.getPixel(1, 1);
                // The page must be dark, with luminance under 0.1. Verse text needs contrast of at
                // least 4.5 and verse numbers at least 3.
                assertTrue(ColorUtils.calculateLuminance(page) < 0.1);
                assertTrue(ColorUtils.calculateContrast(view(row, R.id.ver_texto).getCurrentTextColor(), page) >= 4.5);
                assertTrue(ColorUtils.calculateContrast(view(row, R.id.ver_numero).getCurrentTextColor(), page) >= 3);
            }
            // The row's drawable still holds the stored yellow, while the pixel drawn for verse 2
            // above was dark.
            assertEquals(yellow, background(row(a, 2)));
            // Opens verse 3's sheet, pressing copy, so the colour labels of the latest dialog can
            // be read.
            sheet(a, 3, R.id.btn_copy);
            TextView label = ShadowDialog.getLatestDialog().findViewById(R.id.yellow);
            assertTrue(ColorUtils.calculateContrast(label.getCurrentTextColor(), yellow) >= 4.5);
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Test
    public void sheetButtonsAct() throws Exception {
        ReaderActivity a = genesis();
        sheet(a, 3, R.id.btn_favorites);
        // Favourites sets the fav column to 1.
        assertEquals("1", stored("fav", "3"));
        assertTrue(shows(a, "Added to favorites"));
        sheet(a, 3, R.id.btn_copy);
        String verse = "And God said, Let there be light: and there was light.";
        // Sheet copy puts only the plain verse text on the clipboard, unlike the row menu copy.
        assertEquals(verse, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        sheet(a, 3, R.id.btn_img);
        Intent image = started(a);
        assertEquals(VerseActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(verse, image.getStringExtra("v_text"));
        assertEquals(3, image.getIntExtra("v_number", 0));
        sheet(a, 3, R.id.btn_share);
        // Share starts a chooser. The wrapped intent's text carries the reference.
        Intent share = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Genesis 1:3"));
        sheet(a, 3, R.id.btn_note);
        assertEquals("Write your note", noteField().getHint().toString());
    }

    @Test
    public void rowMenuListensCopiesAndShares() throws Exception {
        ReaderActivity a = genesis();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test delivers init success itself before any speech is asked for.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        pick(rowMenu(a, 1), R.id.listen);
        // Listen speaks the reference first and then the verse text.
        assertEquals("Genesis 1 1", tts.getSpokenTextList().get(0));
        assertEquals("In the beginning God created the heaven and the earth.", tts.getLastSpokenText());
        pick(rowMenu(a, 1), R.id.copy);
        CharSequence copied = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        assertTrue(copied.toString().startsWith("✝ Genesis 1:1"));
        assertTrue(shows(a, "Verse copied"));
        pick(rowMenu(a, 1), R.id.share_as_img);
        Intent image = started(a);
        assertEquals(VerseActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(1, image.getIntExtra("v_number", 0));
        pick(rowMenu(a, 1), R.id.share);
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(copied.toString(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuSendsToWhatsAppOnlyWhenInstalledAndToFacebook() throws Exception {
        // Internet permission is granted before the reader opens.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ReaderActivity a = genesis();
        // There is no WhatsApp item until a package named com.whatsapp is installed.
        assertEquals(-1, index(rowMenu(a, 1), R.id.whats));
        ShadowDialog.getLatestDialog().dismiss();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        pick(rowMenu(a, 1), R.id.whats);
        Intent send = started(a);
        assertEquals("com.whatsapp", send.getPackage());
        // The WhatsApp text wraps the reference in asterisks.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("✝ *Genesis 1:1*"));
        pick(rowMenu(a, 1), R.id.face);
        Intent facebook = started(a);
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The Facebook share opens FacebookActivity with the verse text somewhere in its extras.
        assertTrue(facebook.getExtras().toString().contains("In the beginning God created"));
    }

    @Test
    public void rowMenuMarksUnmarksAndFavorites() throws Exception {
        ReaderActivity a = genesis();
        ListView menu = rowMenu(a, 4);
        assertEquals("Highlight", title(menu, R.id.mark));
        pick(menu, R.id.mark);
        // Mark opens the colour sheet. Pink's colour becomes verse 4's stored mark.
        ShadowDialog.getLatestDialog().findViewById(R.id.pink).performClick();
        int pink = a.getResources().getColor(R.color.colorMarkPink);
        waitMark(a, 4, String.valueOf(pink));
        menu = rowMenu(a, 4);
        // Menu titles follow the verse's current state: Highlight or Remove highlight, Add to or
        // Remove from favorites.
        assertEquals("Remove highlight", title(menu, R.id.mark));
        pick(menu, R.id.mark);
        waitMark(a, 4, "0");
        menu = rowMenu(a, 4);
        assertEquals("Add to favorites", title(menu, R.id.fav));
        pick(menu, R.id.fav);
        assertTrue(shows(a, "Added to favorites"));
        assertEquals("Remove from favorites", title(rowMenu(a, 4), R.id.fav));
    }

    @Test
    public void noteEditorSavesChangesAndClears() throws Exception {
        ReaderActivity a = genesis();
        pick(rowMenu(a, 2), R.id.note);
        // The editor for a verse with no note starts empty.
        assertEquals("", noteField().getText().toString());
        saveNote("Formless");
        assertTrue(shows(a, "Formless"));
        assertEquals(1, notesListed());
        // Tapping the shown note reopens the editor holding the current note.
        view(row(a, 2), R.id.ver_nota).performClick();
        assertEquals("Formless", noteField().getText().toString());
        saveNote("Void");
        assertTrue(shows(a, "Void"));
        view(row(a, 2), R.id.ver_nota).performClick();
        // Saving an empty note deletes it: the note view goes GONE and the provider lists no
        // notes.
        saveNote("");
        for (int i = 0; i < 150 && view(row(a, 2), R.id.ver_nota).getVisibility() != View.GONE; i++)
            pause();
        assertEquals(View.GONE, view(row(a, 2), R.id.ver_nota).getVisibility());
        assertEquals(0, notesListed());
    }

    @Test
    public void chapterDialogOpensTheChosenChapter() throws Exception {
        ReaderActivity a = genesis();
        a.findViewById(R.id.toolbar_title).performClick();
        assertEquals("Genesis", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // The chapter dialog's content is a grid with one cell per chapter, 50 for Genesis.
        GridView grid = (GridView) content(android.R.id.content);
        assertEquals(50, grid.getAdapter().getCount());
        // Position 1 is chapter 2. Choosing it closes the dialog and starts the reader there.
        grid.performItemClick(null, 1, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertReader(started(a), 1, 2, 50, "Genesis");
        assertEquals("2", prefs.getString("lastGenesis", null));
    }

    @Test
    public void textSizeDialogStoresAndReopensOrCancels() throws Exception {
        ReaderActivity a = open(reader(19, 2, 7, 150, "Psalms", 0));
        a.findViewById(R.id.text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(2);
        float sp = a.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(24 * sp, ((TextView) dialog.findViewById(R.id.ver_texto_font)).getTextSize(), 0.1);
        dialog.findViewById(R.id.cancel).performClick();
        // Cancel stores nothing and restarts nothing.
        assertFalse(prefs.contains("fontSize"));
        assertNull(started(a));
        topMenu(a).performIdentifierAction(R.id.text_size, 0);
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(3);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(28, prefs.getInt("fontSize", 0));
        // OK restarts the reader at the same place, keeping verse 7.
        Intent again = started(a);
        assertReader(again, 19, 2, 150, "Psalms");
        assertEquals(7, again.getIntExtra("Ver", 0));
    }

    @Test
    public void searchFiltersOnTwoLettersAndClosingRestores() throws Exception {
        ReaderActivity a = genesis();
        MenuItem search = topMenu(a).findItem(R.id.search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        view.setQuery("light", true);
        // Nine verses of Genesis 1 contain "light", and the first row shown is verse 3.
        waitCount(a, 9);
        assertEquals("And God said, Let there be light: and there was light.", text(row(a, 1), R.id.ver_texto));
        view.setQuery("l", true);
        // A one-letter query brings back all 32 verses, so filtering needs two letters.
        waitCount(a, 32);
        view.setQuery("light", true);
        waitCount(a, 9);
        // Collapsing the search restores the full chapter.
        search.collapseActionView();
        waitCount(a, 32);
    }

    @Test
    public void commentLinkOpensTheLinkedVerse() throws Exception {
        ReaderActivity a = genesis();
        TextView comment = view(row(a, 1), R.id.ver_com);
        Spanned text = (Spanned) comment.getText();
        // Takes an offset two characters into the first link span, then turns it into view
        // coordinates from the layout plus padding. The +1 puts y inside the line.
        int offset = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 2;
        Layout layout = comment.getLayout();
        float x = layout.getPrimaryHorizontal(offset) + comment.getTotalPaddingLeft();
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + comment.getTotalPaddingTop() + 1;
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_UP at that point is enough to fire the link.
        comment.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // The link is started from the application context, so the intent is read from the
        // application's shadow.
        Intent link = shadowOf(app).getNextStartedActivity();
        assertReader(link, 19, 2, 150, "Psalms");
        assertEquals(7, link.getIntExtra("Ver", 0));
        assertEquals("2", prefs.getString("lastPsalms", null));
        // Opening that intent as a reader shows the comment of Psalms 2:7.
        a = open(link);
        assertTrue(shows(a, "This decree is quoted in Acts 13:33 and Hebrews 1:5."));
    }

    @Test
    public void speechSpeaksTheChapterWithTheSettingsAndASecondTapStops() throws Exception {
        // Speed 15 and voice 12 are expected as rate 150 and pitch 120, ten times the stored
        // numbers. The voice is named by the entry's first semicolon field.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_audio_lang", "es")
                .putInt("pref_audio_speed", 15).putInt("pref_audio_voice", 12)
                .putString("pref_audio_voices", "es-es-x-male;es_ES;400;200;false;[local]").apply();
        ReaderActivity a = genesis();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech tts = shadowOf(engine);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("es", tts.getCurrentLanguage().getLanguage());
        assertEquals("es-es-x-male", tts.getCurrentVoice().getName());
        Bundle params = ReflectionHelpers.getField(engine, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(120, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        // Sound speaks the heading and then each verse: 1 + 31 = 32 texts.
        a.findViewById(R.id.sound).performClick();
        List<String> spoken = tts.getSpokenTextList();
        assertEquals("Genesis 1", spoken.get(0));
        assertEquals(32, spoken.size());
        assertTrue(spoken.get(31).startsWith("And God saw every thing that he had made"));
        // Since the engine is speaking, the listen item stops it, and no more texts are added.
        topMenu(a).performIdentifierAction(R.id.listen, 0);
        assertTrue(tts.isStopped());
        assertEquals(32, tts.getSpokenTextList().size());
    }

    @Test
    public void topMenuItemsOpenTheirScreens() throws Exception {
        ReaderActivity a = genesis();
        int[] items = {R.id.init, R.id.favorites, R.id.notes, R.id.highlighted, R.id.menu_settings, R.id.menu_ads};
        Class<?>[] screens = {HomeActivity.class, FavoritesActivity.class, NotesActivity.class, MarkedActivity.class,
                SettingsActivity.class, RemoveAdsActivity.class};
        for (int i = 0; i < items.length; i++) {
            topMenu(a).performIdentifierAction(items[i], 0);
            // Each item must start its own screen. getNextStartedActivity consumes the intent, so
            // the checks do not carry over.
            assertEquals(screens[i].getName(), started(a).getComponent().getClassName());
        }
        topMenu(a).performIdentifierAction(R.id.chapters, 0);
        assertEquals("Genesis", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void dailyLaunchHighlightsStoresAndClearsTheNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under 3010 on the "verse" channel, which the daily launch must
        // cancel.
        manager.notify(3010, new Notification.Builder(app, "verse").setSmallIcon(R.drawable.ic_notification).build());
        // Daily 1 with verse 3.
        ReaderActivity a = open(reader(1, 1, 3, 50, "Genesis", 1));
        int white = a.getResources().getColor(R.color.colorWhite);
        // The daily verse row gets the primary colour with white text, while other rows stay
        // white.
        assertEquals(a.getResources().getColor(R.color.colorPrimary), background(row(a, 3)));
        assertEquals(white, view(row(a, 3), R.id.ver_texto).getCurrentTextColor());
        assertEquals(white, background(row(a, 4)));
        assertEquals("1", prefs.getString("lastGenesis", null));
        // A daily launch also stores the book under lastBook.
        assertEquals(1, prefs.getInt("lastBook", 0));
        assertNull(shadowOf(manager).getNotification(3010));
    }

    @Test
    public void secondSessionOffersTheShortcutOncePerVersion() throws Exception {
        // The session count is reset. The first open pins no shortcut, and the second pins one and
        // stores 1 in prefs.
        BibleApplication.sessionCount = 0;
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        genesis();
        assertEquals(0, shortcuts.getPinnedShortcuts().size());
        genesis();
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals(1, prefs.getInt("ShorcutInstalled", 0));
        // Clears the shadow's pinned shortcuts while prefs keep the flag, so the third open pins
        // none.
        ShadowShortcutManager.reset();
        genesis();
        assertEquals(0, shortcuts.getPinnedShortcuts().size());
    }
}
