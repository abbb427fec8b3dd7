/*
 * Robolectric tests of the shipped Bible data, read both directly through BibleDatabase and
 * through the content provider URIs the screens query. Each test opens a fresh database in setUp,
 * which is also what writes bookTotal into the preferences. The helpers read a single column from
 * a provider cursor as strings and check that the expected columns are present. The tests cover
 * chapter and book queries, the mark, note and favourite round trip, book id and index mapping,
 * and the verse of the day across time zones.
 */
package selsatec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** The shipped data through BibleDatabase and the provider, as the screens' loaders read it. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private Application app;
    private BibleDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new BibleDatabase(app);
        // open() must run before the provider and preference checks;
        // openStoresTheBookTotalForTheReader relies on its side effect.
        db.open();
    }

    /**
     * Passes the selection and sort order through unchanged with a null projection, so every
     * column comes back. When columns is non-null, the screen's expected column names must all be
     * present. Each row's named column is read as text, so an empty cursor yields an empty list.
     */
    private List<String> column(Uri uri, String selection, String sortOrder, String[] columns, String name) {
        Cursor c = app.getContentResolver().query(uri, null, selection, null, sortOrder);
        List<String> out = new ArrayList<>();
        if (columns != null)
            assertTrue(Arrays.asList(c.getColumnNames()).containsAll(Arrays.asList(columns)));
        while (c.moveToNext())
            out.add(c.getString(c.getColumnIndexOrThrow(name)));
        c.close();
        return out;
    }

    private List<String> rows(Uri uri, String[] columns) {
        return column(uri, null, null, columns, "_id");
    }

    /**
     * Relies on getVerses returning a chapter's verses in order from verse 1, with the verse _id
     * in column 0; verse 7 is read at position 6.
     */
    static int verseId(BibleDatabase db, int bookId, int chapter, int verse) {
        Cursor c = db.getVerses(bookId, chapter);
        c.moveToPosition(verse - 1);
        int id = c.getInt(0);
        c.close();
        return id;
    }

    // The reader's call (selection chapter, sort order book id) gives that chapter's verses; a chapter without verses none.
    @Test
    public void chapterUriGivesTheReadersVersesAndAnEmptyChapterNothing() {
        String[] columns = {"_id", "numero", "texto", "mark", "bis"};
        // The provider treats the selection as the chapter and the sort order as the book id, so
        // "2" and "19" read Psalm 2, which has 12 verses.
        List<String> texts = column(BibleProvider.CONTENT_URI, "2", "19", columns, "texto");
        assertEquals(12, texts.size());
        assertTrue(texts.get(0).startsWith("Why do the heathen rage"));
        assertTrue(texts.get(11).startsWith("Kiss the Son"));
        assertEquals(Arrays.asList("1", "2", "3"),
                column(BibleProvider.CONTENT_URI, "2", "19", null, "numero").subList(0, 3));
        assertTrue(column(BibleProvider.CONTENT_URI, "1", "64", null, "texto").get(0).contains("wellbeloved Gaius"));
        // Chapter 3 of book 19 has no rows in the shipped data, so the list is empty rather than
        // an error.
        assertEquals(0, column(BibleProvider.CONTENT_URI, "3", "19", columns, "texto").size());
    }

    // All 66 books, the 39 old and the 27 new testament books.
    @Test
    public void bookUrisListAllOldAndNewTestamentBooks() {
        String[] columns = {"_id", "nombre"};
        List<String> all = column(BooksContract.allBooksUri, null, null, columns, "nombre");
        List<String> old = column(BooksContract.oldBooksUri, null, null, columns, "nombre");
        List<String> nt = column(BooksContract.newBooksUri, null, null, columns, "nombre");
        assertEquals(66, all.size());
        assertEquals("Genesis", all.get(0));
        assertEquals("Revelation", all.get(65));
        assertEquals(39, old.size());
        assertEquals("Malachi", old.get(38));
        assertEquals(27, nt.size());
        assertEquals("Matthew", nt.get(0));
    }

    // Mark, note and favourite persist, show in their list with the screen's columns, and clear again.
    @Test
    public void markNoteAndFavouriteRoundTripAndShowInTheirLists() {
        // The column arrays come from the screens' own fields, so the provider is checked against
        // exactly what the lists bind; the favourites list reuses the notes columns.
        String[] notes = new NotesActivity().columnNames, marked = new MarkedActivity().cursorColumns;
        assertTrue(rows(BibleProvider.NOTES_URI, notes).isEmpty());
        assertTrue(rows(BibleProvider.MARKED_URI, marked).isEmpty());
        assertTrue(rows(BibleProvider.FAVORITES_URI, notes).isEmpty());
        String id = String.valueOf(verseId(db, 19, 2, 7));

        // The colour is negative as a Java int, so the marked list must return its signed decimal
        // text.
        assertTrue(db.setMark(id, 0xFFD7BDF2));
        assertEquals(Arrays.asList(String.valueOf(0xFFD7BDF2)), column(BibleProvider.MARKED_URI, null, null, marked, "mark"));
        db.setNote(Integer.parseInt(id), "My note|more");
        assertEquals("My note|more", db.getVerseNote(Integer.parseInt(id)));
        // getNote takes the book index (190 for _id 19) rather than the verse _id; the '|' in the
        // note comes back unchanged.
        assertEquals("My note|more", db.getNote(190, 2, 7));
        assertEquals(Arrays.asList("My note|more"), column(BibleProvider.NOTES_URI, null, null, notes, "notas"));
        assertTrue(db.toggleFavorite(id));
        assertTrue(db.isFavorite(id));
        assertEquals(Arrays.asList(id), rows(BibleProvider.FAVORITES_URI, notes));

        // A mark of 0 and an empty note both clear the entry, so getVerseNote returns null and all
        // three lists become empty.
        db.setMark(id, 0);
        db.setNote(Integer.parseInt(id), "");
        // toggleFavorite returns the new state: true on the first toggle, false on the second.
        assertFalse(db.toggleFavorite(id));
        assertNull(db.getVerseNote(Integer.parseInt(id)));
        assertTrue(rows(BibleProvider.NOTES_URI, null).isEmpty());
        assertTrue(rows(BibleProvider.MARKED_URI, null).isEmpty());
        assertTrue(rows(BibleProvider.FAVORITES_URI, null).isEmpty());
    }

    // Book _id and book number map both ways.
    @Test
    public void bookIdAndBookNumberMapBothWays() {
        // For both asserted books the index is ten times the _id: 19 maps to 190 and 66 maps to
        // 660.
        assertEquals(190, db.getBookIndex(19));
        assertEquals(19, db.getBookId(190));
        assertEquals(660, db.getBookIndex(66));
        assertEquals(66, db.getBookId(660));
    }

    // open() stores bookTotal where the reader reads it.
    @Test
    public void openStoresTheBookTotalForTheReader() {
        assertEquals(66, AppHelper.INSTANCE.getPreferences(app).getInt("bookTotal", 0));
    }

    // The verse of the day is the same within a day and another on a later local date.
    @Test
    public void verseOfTheDayStaysPutWithinADayAndChangesTheNext() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14; 26 hours apart, the two local dates
            // differ at any instant, so the later zone always gives a new day.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            ArrayList<String> today = db.getVerse(true);
            assertEquals(5, today.size());
            assertEquals(today, db.getVerse(true));
            Cursor current = db.getCurrentVerse();
            // Element 4 of getVerse must match column 0 of getCurrentVerse.
            assertEquals(today.get(4), current.getString(0));
            current.close();
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            assertNotEquals(today, db.getVerse(true));
        } finally {
            // Restores the JVM-wide default zone so later tests see the real one.
            TimeZone.setDefault(zone);
        }
    }
}
