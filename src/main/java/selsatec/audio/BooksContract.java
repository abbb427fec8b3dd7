/*
 * Holds the three book-list URIs built from BibleProvider.AUTHORITY, so their paths match the
 * patterns the provider registers; the private constructor prevents instances.
 */
package selsatec.audio;

import android.net.Uri;

/** URIs of the book lists served by {@link BibleProvider}; rows have _id and nombre. */
public final class BooksContract {

    public static final Uri allBooksUri = Uri.parse("content://" + BibleProvider.AUTHORITY + "/books");
    /** Books up to R.string.last_nt_book (the old testament). */
    public static final Uri oldBooksUri = Uri.parse("content://" + BibleProvider.AUTHORITY + "/books/old");
    public static final Uri newBooksUri = Uri.parse("content://" + BibleProvider.AUTHORITY + "/books/new");

    private BooksContract() {
    }
}
