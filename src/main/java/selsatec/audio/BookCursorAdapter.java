/*
 * A cursor adapter for book rows that binds each row through SimpleCursorAdapter's normal
 * column-to-view mapping; BookListDialog subclasses it to format names and mark the current book.
 */
package selsatec.audio;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

public class BookCursorAdapter extends SimpleCursorAdapter implements Filterable {

    public BookCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        RelativeLayout parentLayout = (RelativeLayout) view;
    }
}
