/*
 * Builds a five-column grid labelled 1 to chapterCount and highlights the label stored under
 * "last" plus the book name in the app preferences. showChapters wraps the grid in a Dialog, while
 * chapterGrid alone serves callers that embed it. A tap stores the picked chapter, dismisses any
 * dialog and calls AppHelper.openVerse, so the next grid built for that book marks the new
 * chapter.
 */
package selsatec.audio;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * The chapters of one book as a grid, the last one read marked; a tap opens the reader there.
 * Shown as a dialog by the reader and as the chapter list of BookActivity.
 */
public class ChapterDialog {

    private final Context context;

    public ChapterDialog(Context context) {
        this.context = context;
    }

    public void showChapters(int bookId, int chapterCount, String bookName) {
        Dialog dialog = new Dialog(context);
        dialog.setTitle(bookName);
        dialog.setContentView(chapterGrid(bookId, chapterCount, bookName, dialog));
        dialog.show();
    }

    /** dialog, when the grid is shown in one, closes once a chapter is picked. */
    public GridView chapterGrid(final int bookId, final int chapterCount, final String bookName, final Dialog dialog) {
        final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(context);
        // The empty default never equals a label, so a book with no saved chapter shows nothing
        // highlighted.
        final String lastChapter = prefs.getString("last" + bookName, "");
        String[] chapters = new String[chapterCount];
        // Labels are 1-based: a chapterCount of 3 gives "1", "2", "3", and 0 gives an empty grid.
        for (int i = 0; i < chapterCount; i++)
            chapters[i] = String.valueOf(i + 1);

        GridView grid = new GridView(context);
        grid.setNumColumns(5);
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, chapters) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Labels and the stored value are both strings, so position 2 (label "3") matches
                // a stored "3". Both colours are set in each branch because a recycled convertView
                // would otherwise keep the previous row's colours.
                boolean last = getItem(position).equals(lastChapter);
                view.setBackgroundColor(context.getResources().getColor(last ? R.color.colorPrimary : R.color.colorWhite));
                view.setTextColor(context.getResources().getColor(last ? R.color.colorWhite : R.color.colorBlack));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position + 1 is stored so it equals the label, e.g. tapping position 0 stores
                // "1".
                prefs.edit().putString("last" + bookName, String.valueOf(position + 1)).apply();
                if (dialog != null)
                    dialog.dismiss();
                // The chapter passed on is the same 1-based number that was just stored.
                AppHelper.INSTANCE.openVerse(context, bookName, position + 1, bookId, 0, chapterCount, 0);
            }
        });
        return grid;
    }
}
