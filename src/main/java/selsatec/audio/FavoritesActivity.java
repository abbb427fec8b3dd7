/*
 * Reuses NotesActivity and only points its listUri, titleRes and emptyRes fields at the
 * favourites, before any lifecycle method runs.
 */
package selsatec.audio;

/**
 * The favourite verses: the notes screen with the favourites' rows, title and empty message.
 */
public class FavoritesActivity extends NotesActivity {

    public FavoritesActivity() {
        listUri = BibleProvider.FAVORITES_URI;
        titleRes = R.string.favorites;
        emptyRes = R.string.favorites_empty;
    }
}
