/*
 * Drives the notes, highlighted and favourites screens under Robolectric against the app database,
 * always using one seeded verse, Psalms 2:7. Each test seeds a note, mark or favourite through
 * BibleDatabase before starting a screen, because a list only reads the database when its loader
 * runs. The helpers share one pattern: start an activity and wait for a text, act on the first
 * data row, then idle the main looper so posted work runs. reloaded polls until the loader hands
 * the list a new cursor. sharesVerse and editNote are reused on more than one screen.
 */
package selsatec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The notes, highlighted and favourites lists: rows, empty message, opening the reader, row menu. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The text of the seeded verse. It is the wait target for the loaded lists and the expected
     * body of every shared or copied text.
     */
    private static final String VERSE = "I will declare the decree: the LORD hath said unto me, Thou art my Son; this day have I begotten thee.";
    private Application app;
    private BibleDatabase db;
    /**
     * Kept as text because setMark, toggleFavorite and isFavorite take a string, while setNote and
     * getVerseNote get it parsed back to an int.
     */
    private String id;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new BibleDatabase(app);
        db.open();
        // Book 19, chapter 2, verse 7 is the verse the reader assertions below expect to open:
        // Psalms 2:7.
        id = String.valueOf(DataTest.verseId(db, 19, 2, 7));
    }

    /**
     * setup runs the activity to resumed, and the assert blocks until the expected text is on
     * screen, so callers get a list the loader has already filled.
     */
    private Activity start(Class<? extends Activity> screen, String expected) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertTrue(StartTest.waitForTexts(activity, expected).contains(expected));
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.versiculosList);
    }

    private static Cursor cursor(Activity activity) {
        // The list carries a header view, so its adapter is a HeaderViewListAdapter. The
        // CursorAdapter it wraps holds the loader's current cursor, whose identity reloaded
        // compares.
        ListAdapter adapter = ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
        return ((CursorAdapter) adapter).getCursor();
    }

    /** Idles until the list's loader has delivered a new cursor. */
    private static void reloaded(Activity activity, Cursor before) throws InterruptedException {
        // Polls at most 100 times with 20 ms sleeps, about 2 s in all, idling the main looper each
        // time so the loader result can be delivered. It stops as soon as the cursor object is a
        // different one.
        for (int i = 0; i < 100 && cursor(activity) == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cursor(activity) != before);
        // One more idle lets the work posted after the swap, such as rebinding rows, finish before
        // the caller reads views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the first row's menu from its menu icon and returns the item ids shown. */
    private static List<Integer> menu(Activity activity) {
        // Child 0 is the header, so child 1 is the first verse row.
        list(activity).getChildAt(1).findViewById(R.id.ver_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is an AlertDialog whose list items are MenuItem objects. Reading their ids lets
        // callers find an item whatever its position.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            ids.add(((MenuItem) items.getItem(i)).getItemId());
        return ids;
    }

    /** Chooses an item from the first row's menu. */
    private static void choose(Activity activity, int item) {
        // menu opens a fresh dialog on every call, so each choose acts on a newly shown menu.
        int index = menu(activity).indexOf(item);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void opensReaderAtPsalm2Verse7(Activity activity) {
        list(activity).getChildAt(1).performClick();
        // getNextStartedActivity consumes the intent, so this checks only what the tap itself
        // started.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        // 150 is the chapter count the screen must pass as ChapQuant for Psalms.
        ReaderTest.assertReader(reader, 19, 2, 150, "Psalms");
        assertEquals(7, reader.getIntExtra("Ver", 0));
    }

    private void showsRow(Class<? extends Activity> screen, String title, String book, String extra) throws Exception {
        // Starts a new activity rather than reusing the first one, so the seeded row is read fresh
        // from the database.
        List<String> texts = StartTest.waitForTexts(start(screen, VERSE), VERSE);
        assertTrue(texts.contains(title));
        assertTrue(texts.contains(book));
        // Chapter and verse are separate texts on the row: "2:" and "7".
        assertTrue(texts.contains("2:"));
        assertTrue(texts.contains("7"));
        // extra is null for screens whose rows show no note text.
        assertTrue(extra == null || texts.contains(extra));
    }

    /** WhatsApp shows only once installed; it, copy and share all carry the verse. */
    private void sharesVerse(Activity activity) {
        // Before any install the WhatsApp item is absent. The dialog is dismissed so the next menu
        // call opens a new one.
        assertFalse(menu(activity).contains(R.id.whats));
        ShadowDialog.getLatestDialog().dismiss();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing a package named com.whatsapp in the shadow package manager is what makes the
        // item appear.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        choose(activity, R.id.whats);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // The text starts with a cross, the reference and the quoted verse. Copy and share below
        // must carry exactly this same text.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("✝ Psalms 2:7\n\n\"" + VERSE));
        choose(activity, R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals(sent.getStringExtra(Intent.EXTRA_TEXT), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        choose(activity, R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(sent.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Chooses the note item, checks the editor holds the old note and saves the new one. */
    private void editNote(Activity activity, String old, String note) {
        choose(activity, R.id.note);
        androidx.appcompat.app.AlertDialog editor = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The editor's custom area holds the EditText as its only child.
        EditText text = (EditText) ((ViewGroup) editor.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(old, text.getText().toString());
        text.setText(note);
        // The positive button saves the note, and the idle runs the posted work that follows.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int background(Activity activity) {
        // Row backgrounds are ColorDrawables, so the mark colour can be read straight from the
        // drawable.
        return ((ColorDrawable) list(activity).getChildAt(1).getBackground()).getColor();
    }

    // Notes: empty message, then the noted verse with book, chapter:verse, text and note; a tap opens the reader there.
    @Test
    public void notesListShowsNotesAndOpensTheReader() throws Exception {
        // The empty message is checked first, since the note is only stored after this screen has
        // loaded.
        start(NotesActivity.class, "You have no notes yet.");
        db.setNote(Integer.parseInt(id), "My note");
        showsRow(NotesActivity.class, "Notes", "Psalms", "My note");
        opensReaderAtPsalm2Verse7(start(NotesActivity.class, VERSE));
    }

    // Highlighted: empty message, then the marked verse; a tap opens the reader there under the plain book name.
    @Test
    public void highlightedListShowsMarkedVersesAndOpensTheReader() throws Exception {
        start(MarkedActivity.class, "You have no highlighted verses yet.");
        db.setMark(id, 1);
        // On this screen the book name carries a block-character prefix, yet the reader must still
        // be opened with the plain "Psalms".
        showsRow(MarkedActivity.class, "Highlighted", "█ Psalms", null);
        opensReaderAtPsalm2Verse7(start(MarkedActivity.class, VERSE));
    }

    // Favourites: its own title and empty message, then the favourite verse; a tap opens the reader there.
    @Test
    public void favouritesListShowsFavouritesAndOpensTheReader() throws Exception {
        start(FavoritesActivity.class, "You have no favorite verses yet.");
        db.toggleFavorite(id);
        showsRow(FavoritesActivity.class, "Favorites", "Psalms", null);
        opensReaderAtPsalm2Verse7(start(FavoritesActivity.class, VERSE));
    }

    // Notes row menu: WhatsApp/copy/share, mark through the colour sheet and unmark, edit and clear the note.
    @Test
    public void notesRowMenuSharesMarksThroughTheSheetAndEditsTheNote() throws Exception {
        db.setNote(Integer.parseInt(id), "My note");
        Activity notes = start(NotesActivity.class, VERSE);
        sharesVerse(notes);
        // The cursor is captured before each change to the database, so reloaded can wait until
        // that change reaches the list.
        Cursor before = cursor(notes);
        choose(notes, R.id.mark);
        // The test requires a new cursor after choosing mark, even before a colour is picked. The
        // colour sheet is then the latest dialog.
        reloaded(notes, before);
        Dialog sheet = ShadowDialog.getLatestDialog();
        before = cursor(notes);
        sheet.findViewById(R.id.violet).performClick();
        reloaded(notes, before);
        // Picking a colour closes the sheet.
        assertFalse(sheet.isShowing());
        int violet = app.getResources().getColor(R.color.colorMarkViolet);
        assertEquals(violet, background(notes));
        before = cursor(notes);
        choose(notes, R.id.mark);
        reloaded(notes, before);
        // On a row that is already marked, mark removes the highlight without a sheet, which
        // leaves the white background.
        assertEquals(0xFFFFFFFF, background(notes));
        editNote(notes, "My note", "Changed note");
        assertTrue(StartTest.waitForTexts(notes, "Changed note").contains("Changed note"));
        // Saving an empty note drops the verse from the notes list, so the empty message returns.
        editNote(notes, "Changed note", "");
        assertTrue(StartTest.waitForTexts(notes, "You have no notes yet.").contains("You have no notes yet."));
    }

    // Highlighted row menu: WhatsApp/copy/share, note, favourite, and unmarking drops the row.
    @Test
    public void highlightedRowMenuSharesNotesFavoursAndUnmarks() throws Exception {
        db.setMark(id, 1);
        Activity marked = start(MarkedActivity.class, VERSE);
        sharesVerse(marked);
        editNote(marked, "", "A note");
        // The note is checked in the database, since the highlighted rows show no note text.
        assertEquals("A note", db.getVerseNote(Integer.parseInt(id)));
        choose(marked, R.id.fav);
        assertTrue(db.isFavorite(id));
        // The screen lists only marked verses, so unmarking removes the row and leaves the empty
        // message.
        choose(marked, R.id.mark);
        List<String> texts = StartTest.waitForTexts(marked, "You have no highlighted verses yet.");
        assertTrue(texts.contains("You have no highlighted verses yet."));
        assertFalse(texts.contains(VERSE));
    }

    // Favourites row menu: removing the favourite empties the list.
    @Test
    public void favouritesRowMenuRemovesTheFavourite() throws Exception {
        db.toggleFavorite(id);
        Activity favourites = start(FavoritesActivity.class, VERSE);
        // On the favourites screen, the fav item removes the favourite, both from the list and
        // from the database.
        choose(favourites, R.id.fav);
        assertTrue(StartTest.waitForTexts(favourites, "You have no favorite verses yet.").contains("You have no favorite verses yet."));
        assertFalse(db.isFavorite(id));
    }
}
