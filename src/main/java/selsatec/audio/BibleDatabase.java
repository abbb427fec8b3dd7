/*
 * Wraps one SQLite database, bible.db, created on first access by filling four tables from the
 * asset file. Every query goes through db(), which opens or creates the database, and through the
 * string and integer helpers, which bind all arguments as text and read the first column of the
 * first row. Verses refer to books by _id, while headers and comments use the book number;
 * getBookId and getBookIndex convert between them. Returned cursors belong to the caller, who must
 * close them.
 */
package selsatec.audio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * The Bible data: books, verses (with their mark, note and favourite), headers and comments.
 * On first open it loads assets/bible.txt, tab-separated lines whose first column is the record type:
 * B _id number name chapters | V book_id chapter verse text | H book_number chapter verse text |
 * C book_number chapter verse html. Verses use the book _id, headers and comments the book number.
 */
public class BibleDatabase {

    /**
     * NOTE_COLUMNS extends VERSE_COLUMNS with bis, notas and date, so both share their first six
     * column positions.
     */
    static final String VERSE_COLUMNS = "_id, texto, numero, capitulo, libro, mark";
    static final String NOTE_COLUMNS = VERSE_COLUMNS + ", bis, notas, date";

    private final Context context;
    private final SQLiteOpenHelper helper;

    public BibleDatabase(Context context) {
        // The application context is kept, so a long-lived instance does not hold on to a screen.
        this.context = context.getApplicationContext();
        // onCreate runs only when bible.db does not exist yet. onUpgrade is empty, so a higher
        // version number would leave tables and data unchanged.
        this.helper = new SQLiteOpenHelper(this.context, "bible.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE libros (_id INTEGER PRIMARY KEY, numero INTEGER, nombre TEXT, capitulos INTEGER)");
                // mark, bis and fav default to 0, and notas and date to null, so loaded verses
                // start unmarked, without notes and not favourites; _id follows file order.
                db.execSQL("CREATE TABLE versiculos (_id INTEGER PRIMARY KEY AUTOINCREMENT, libro INTEGER, capitulo INTEGER,"
                        + " numero INTEGER, texto TEXT, mark INTEGER DEFAULT 0, bis INTEGER DEFAULT 0, notas TEXT, date TEXT,"
                        + " fav INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE titulos (libro INTEGER, capitulo INTEGER, numero INTEGER, texto TEXT)");
                db.execSQL("CREATE TABLE comentarios (libro INTEGER, capitulo INTEGER, numero INTEGER, texto TEXT)");
                // load runs inside the helper's creation transaction, so a failure leaves no
                // half-filled database and the next open tries again.
                load(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private void load(SQLiteDatabase db) {
        // The four statements are compiled once and rebound for each line.
        SQLiteStatement book = db.compileStatement("INSERT INTO libros (_id, numero, nombre, capitulos) VALUES (?, ?, ?, ?)");
        SQLiteStatement verse = db.compileStatement("INSERT INTO versiculos (libro, capitulo, numero, texto) VALUES (?, ?, ?, ?)");
        SQLiteStatement header = db.compileStatement("INSERT INTO titulos VALUES (?, ?, ?, ?)");
        SQLiteStatement comment = db.compileStatement("INSERT INTO comentarios VALUES (?, ?, ?, ?)");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("bible.txt"), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t");
                // Lines with fewer than five tab-separated fields, such as blank lines, are
                // skipped.
                if (f.length < 5)
                    continue;
                // Any type other than B, V or H is inserted as a comment.
                SQLiteStatement s = f[0].equals("B") ? book : f[0].equals("V") ? verse : f[0].equals("H") ? header : comment;
                // Columns 1 and 2 are numbers for every type; non-numeric text throws
                // NumberFormatException and stops the load.
                s.bindLong(1, Long.parseLong(f[1]));
                s.bindLong(2, Long.parseLong(f[2]));
                // Books bind name, then chapter count; the other types bind verse number, then
                // text, matching the column order of their INSERTs.
                if (s == book) {
                    s.bindString(3, f[3]);
                    s.bindLong(4, Long.parseLong(f[4]));
                } else {
                    s.bindLong(3, Long.parseLong(f[3]));
                    s.bindString(4, f[4]);
                }
                s.executeInsert();
            }
        } catch (IOException e) {
            // Rethrown unchecked so it leaves onCreate and aborts creation.
            throw new IllegalStateException("cannot read bible.txt", e);
        }
    }

    /** The database; creation is serialised because the provider may open it from a loader thread. */
    SQLiteDatabase db() {
        synchronized (BibleDatabase.class) {
            // getWritableDatabase creates the database on first call and returns the cached
            // connection after that.
            return helper.getWritableDatabase();
        }
    }

    /** Opens (creating on first use) and stores "bookTotal" for the reader. */
    public void open() {
        // Like every query, this opens the database lazily. open is not required before other
        // calls; it only adds the bookTotal preference.
        int total = integer("SELECT COUNT(*) FROM libros");
        context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).edit().putInt("bookTotal", total).apply();
    }

    public void close() {
        // Later queries reopen through db().
        helper.close();
    }

    private static String[] args(Object... values) {
        // Every value is bound as text; SQLite converts "3" to 3 when comparing with an INTEGER
        // column, so numeric ids still match.
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++)
            out[i] = String.valueOf(values[i]);
        return out;
    }

    private String string(String sql, Object... values) {
        Cursor c = db().rawQuery(sql, args(values));
        try {
            // Null when no row matches or the value is NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private int integer(String sql, Object... values) {
        String s = string(sql, values);
        // Missing rows read as 0, so getChapterCount of an unknown book gives 0.
        return s == null ? 0 : Integer.parseInt(s);
    }

    /** Books with _id after {@code from}, at most {@code count} of them. */
    public Cursor getBooks(int from, int count) {
        // from 0 and count 10 select _id 1 to 10.
        return db().rawQuery("SELECT _id, nombre FROM libros WHERE _id > ? AND _id <= ? ORDER BY _id", args(from, from + count));
    }

    public Cursor getVerses(int bookId, int chapter) {
        return db().rawQuery("SELECT _id, numero, texto, mark, bis FROM versiculos WHERE libro = ? AND capitulo = ? ORDER BY numero",
                args(bookId, chapter));
    }

    public Cursor searchVerses(int bookId, int chapter, String text) {
        // The text is wrapped in % so it matches anywhere; % or _ inside it also act as wildcards,
        // and LIKE ignores case only for ASCII letters.
        return db().rawQuery("SELECT _id, numero, texto, mark, bis FROM versiculos WHERE libro = ? AND capitulo = ?"
                + " AND texto LIKE ? ORDER BY numero", args(bookId, chapter, "%" + text + "%"));
    }

    /** _id of the verse of the day when {@code daily} (the same all day, the next verse the next day), else of one picked at random. */
    private String verseId(boolean daily) {
        // Skips empty texts so the pick always has text. Ordering by _id makes the same position
        // name the same verse on every call.
        Cursor c = db().rawQuery("SELECT _id FROM versiculos WHERE texto IS NOT NULL AND texto <> ? ORDER BY _id", args(""));
        try {
            if (c.getCount() == 0)
                return "0";
            long now = System.currentTimeMillis();
            // Counts whole local days since the epoch; adding the zone offset moves the change of
            // day to local midnight. With 1000 verses, day 20345 picks position 345, the next day
            // 346, wrapping after the last.
            long day = (now + TimeZone.getDefault().getOffset(now)) / DateUtils.DAY_IN_MILLIS;
            c.moveToPosition(daily ? (int) (day % c.getCount()) : new Random().nextInt(c.getCount()));
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /** The verse of the day (texto, numero), already on its row. */
    public Cursor getCurrentVerse() {
        Cursor c = db().rawQuery("SELECT texto, numero FROM versiculos WHERE _id = ?", args(verseId(true)));
        // With no matching verse the cursor is empty; the caller closes it.
        c.moveToFirst();
        return c;
    }

    /** A verse picked at random: verse number, book id, chapter, book name, text; empty without verses. */
    public ArrayList<String> getDefaultVerse() {
        return getVerse(false);
    }

    /** The verse of the day when {@code daily}, else one picked at random, in the same five fields. */
    public ArrayList<String> getVerse(boolean daily) {
        ArrayList<String> out = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT v.numero, v.libro, v.capitulo, l.nombre, v.texto FROM versiculos v"
                + " JOIN libros l ON l._id = v.libro WHERE v._id = ?", args(verseId(daily)));
        // No fields are added when the id matches no verse or its book is missing from libros.
        if (c.moveToFirst()) {
            for (int i = 0; i < 5; i++)
                out.add(c.getString(i));
        }
        c.close();
        return out;
    }

    public String getBookName(int bookId) {
        // Null for an unknown id.
        return string("SELECT nombre FROM libros WHERE _id = ?", bookId);
    }

    /** Book _id for a book number (the number used by links, headers, comments and notes). */
    public int getBookId(int bookNumber) {
        return integer("SELECT _id FROM libros WHERE numero = ?", bookNumber);
    }

    /** Book number for a book _id. */
    public int getBookIndex(int bookId) {
        return integer("SELECT numero FROM libros WHERE _id = ?", bookId);
    }

    public int getChapterCount(int bookId) {
        return integer("SELECT capitulos FROM libros WHERE _id = ?", bookId);
    }

    public String getHeader(int bookNumber, int chapter, int verse) {
        return string("SELECT texto FROM titulos WHERE libro = ? AND capitulo = ? AND numero = ?", bookNumber, chapter, verse);
    }

    public String getComment(int bookNumber, int chapter, int verse) {
        return string("SELECT texto FROM comentarios WHERE libro = ? AND capitulo = ? AND numero = ?", bookNumber, chapter, verse);
    }

    public String getNote(int bookNumber, int chapter, int verse) {
        // Notes sit on verse rows keyed by book _id, so the join maps the given book number to
        // them.
        return string("SELECT v.notas FROM versiculos v JOIN libros l ON l._id = v.libro"
                + " WHERE l.numero = ? AND v.capitulo = ? AND v.numero = ?", bookNumber, chapter, verse);
    }

    public String getVerseNote(int verseId) {
        return string("SELECT notas FROM versiculos WHERE _id = ?", verseId);
    }

    /** Stores the note and today's date; null or empty clears both. */
    public void setNote(int verseId, String note) {
        boolean clear = note == null || note.isEmpty();
        ContentValues values = new ContentValues();
        values.put("notas", clear ? null : note);
        // A medium-length date in the device's default locale, stored as text for display.
        values.put("date", clear ? null : DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()));
        db().update("versiculos", values, "_id = ?", args(verseId));
    }

    /** Sets the mark colour (0 none, 1 the default mark colour); true when the verse was updated. */
    public boolean setMark(String verseId, int colour) {
        ContentValues values = new ContentValues();
        values.put("mark", colour);
        // False when no verse has that id.
        return db().update("versiculos", values, "_id = ?", args(verseId)) > 0;
    }

    public boolean isFavorite(String verseId) {
        return integer("SELECT fav FROM versiculos WHERE _id = ?", verseId) == 1;
    }

    /** Adds or removes the favourite; true when it was added. */
    public boolean toggleFavorite(String verseId) {
        boolean add = !isFavorite(verseId);
        ContentValues values = new ContentValues();
        values.put("fav", add ? 1 : 0);
        // Removal returns false, as does a missing verse: isFavorite reads 0, so adding is chosen,
        // but the update changes no row.
        return db().update("versiculos", values, "_id = ?", args(verseId)) > 0 && add;
    }
}
