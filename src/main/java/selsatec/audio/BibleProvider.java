/*
 * Serves verse, note, favourite, marked and book rows through content URIs and never writes. The
 * static UriMatcher maps each path to a private code. query either hands the verses case to
 * BibleDatabase.getVerses or runs raw SQL through rows on the handle created in onCreate. Note and
 * favourite lists share the NOTE_COLUMNS select, marked verses use VERSE_COLUMNS, and the old and
 * new book lists split the libros table at a book id read from a string resource. Every write
 * method throws, so clients can only query.
 */
package selsatec.audio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only provider behind the lists. CONTENT_URI gives one chapter's verses: the selection is the
 * chapter number and the sort order the book id, as ReaderActivity passes them. The other URIs ignore
 * their arguments.
 */
public class BibleProvider extends ContentProvider {

    public static final String AUTHORITY = "selsatec.audio.BibleProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/verses");
    public static final Uri NOTES_URI = Uri.parse("content://" + AUTHORITY + "/notes");
    public static final Uri MARKED_URI = Uri.parse("content://" + AUTHORITY + "/marked");
    public static final Uri FAVORITES_URI = Uri.parse("content://" + AUTHORITY + "/favorites");

    /**
     * These codes exist only inside MATCHER; a path that was never registered matches NO_MATCH and
     * reaches the default branch, which throws.
     */
    private static final int VERSES = 1, NOTES = 2, MARKED = 3, FAVORITES = 4, ALL_BOOKS = 5, OLD_BOOKS = 6, NEW_BOOKS = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "verses", VERSES);
        MATCHER.addURI(AUTHORITY, "notes", NOTES);
        MATCHER.addURI(AUTHORITY, "marked", MARKED);
        MATCHER.addURI(AUTHORITY, "favorites", FAVORITES);
        MATCHER.addURI(AUTHORITY, "books", ALL_BOOKS);
        MATCHER.addURI(AUTHORITY, "books/old", OLD_BOOKS);
        MATCHER.addURI(AUTHORITY, "books/new", NEW_BOOKS);
    }

    private BibleDatabase database;

    @Override
    public boolean onCreate() {
        // onCreate runs before any query, so database is always set when query reads it; returning
        // true reports the provider as loaded.
        database = new BibleDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This value is read on every query but used only by the two book-list cases, where it is
        // bound as the ? argument. With a value of 5, ids 1 to 5 are old books and 6 upward are
        // new ones.
        String lastOld = getContext().getString(R.string.last_nt_book);
        String noteQuery = "SELECT " + BibleDatabase.NOTE_COLUMNS + " FROM versiculos WHERE ";
        switch (MATCHER.match(uri)) {
            case VERSES:
                // The book id comes from sortOrder and the chapter from selection; a null or
                // non-numeric string in either makes parseInt throw NumberFormatException before
                // the database is touched.
                return database.getVerses(Integer.parseInt(sortOrder), Integer.parseInt(selection));
            case NOTES:
                return rows(noteQuery + "notas IS NOT NULL ORDER BY _id");
            case MARKED:
                return rows("SELECT " + BibleDatabase.VERSE_COLUMNS + " FROM versiculos WHERE mark <> 0 ORDER BY _id");
            case FAVORITES:
                return rows(noteQuery + "fav = 1 ORDER BY _id");
            case ALL_BOOKS:
                return rows("SELECT _id, nombre FROM libros ORDER BY _id");
            case OLD_BOOKS:
                return rows("SELECT _id, nombre FROM libros WHERE _id <= ? ORDER BY _id", lastOld);
            case NEW_BOOKS:
                return rows("SELECT _id, nombre FROM libros WHERE _id > ? ORDER BY _id", lastOld);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * With no args the varargs array is empty, so rawQuery binds nothing; the caller owns the
     * returned cursor.
     */
    private Cursor rows(String sql, String... args) {
        return database.db().rawQuery(sql, args);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports no MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, delete and update all throw, so every change goes through BibleDatabase directly
        // rather than through this provider.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
