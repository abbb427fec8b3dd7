/*
 * Shows the chapter grid of the book named in the intent extras and replaces the action bar title
 * with a tappable book name. Each resume opens BibleDatabase only long enough to count chapters,
 * then passes the count to ChapterDialog.chapterGrid with no dialog, so picking a chapter opens
 * the reader without anything to dismiss. Tapping the title opens BookListDialog for this book.
 */
package selsatec.audio;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

/**
 * The chapters of one book (extras Book and BookName). Its title opens the list of books.
 */
public class BookActivity extends BaseActivity {

    @SuppressLint("InflateParams")
    @Override
    protected void onResume() {
        super.onResume();
        // A missing Book extra falls back to book 1, while a missing BookName leaves the title and
        // the preference key based on null.
        final int book = getIntent().getIntExtra("Book", 1);
        String bookName = getIntent().getStringExtra("BookName");

        BibleDatabase database = new BibleDatabase(this);
        database.open();
        int chapterCount = database.getChapterCount(book);
        // The database is closed straight away because only the chapter count is needed here.
        database.close();
        // Built on every resume so the last chapter read is marked.
        setContentView(new ChapterDialog(this).chapterGrid(book, chapterCount, bookName, null));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View titleView = LayoutInflater.from(this).inflate(R.layout.action_bar_title, null);
            TextView title = titleView.findViewById(R.id.toolbar_title);
            title.setText(bookName);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new BookListDialog(BookActivity.this).showBookDialog(book);
                }
            });
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(titleView);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }
}
