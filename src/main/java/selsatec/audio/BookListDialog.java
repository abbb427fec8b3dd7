/*
 * Builds a modal list of books from BibleDatabase, one row per cursor row, with the number and
 * name columns bound to each row's two text views. The row whose number equals the book passed to
 * showBookDialog gets a gray icon and is checked and scrolled into view. A tap reads the number
 * and name back from the tapped row's views, not from the cursor. The dialog owns the cursor until
 * it is dismissed, when the adapter releases it.
 */
package selsatec.audio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Dialog listing the books. Tapping one stores it as lastBook and opens BookActivity for
 * it.
 */
public class BookListDialog {

    private final AppHelper utils = AppHelper.INSTANCE;
    private Context context;

    private TextView bookNumberView;
    private TextView bookNameView;
    private ListView bookListView;
    private SharedPreferences prefs;

    public BookListDialog (Context context) {
        this.context = context;
    }

    /**
     * book is the number of the book to highlight; it is compared with each row's parsed _id text
     * and also used as the initial scroll position.
     */
    public void showBookDialog (final int book) {

        BibleDatabase msDatabaseHelper = new BibleDatabase(context);
        msDatabaseHelper.open();
        Cursor librosListado = msDatabaseHelper.getBooks(0, 100);
        prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

        final Dialog dialogo = new Dialog(context);
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogo.setCancelable(true);
        RelativeLayout mLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_book_list, null);
        // 4 * 1000 is the int 4000, divided by the float scaledDensity; for example a
        // scaledDensity of 2.0 gives a minimum height of 2000 pixels.
        mLayout.setMinimumHeight((int) (4 * 1000 / context.getResources().getDisplayMetrics().scaledDensity));
        dialogo.setContentView(mLayout);
        // The from and to arrays are parallel: _id goes to book_number and nombre goes to
        // libro_name.
        String[] columns = new String[] {"_id", "nombre"};
        int[] to = new int[] {R.id.book_number, R.id.libro_name};

        TextView textViewLibros = new TextView(context);
        textViewLibros.setText(context.getResources().getString(R.string.book_list));
        textViewLibros.setTextSize(32);
        textViewLibros.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        textViewLibros.setGravity(Gravity.START);
        textViewLibros.setBackgroundResource(R.drawable.border_bottom);
        textViewLibros.setPadding(utils.dpToPx(context, 15), utils.dpToPx(context, 15), 0, utils.dpToPx(context, 15));
        // A new TextView usually has no layout params yet, so the else branch normally creates
        // them; ListView headers need AbsListView.LayoutParams.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) textViewLibros.getLayoutParams();
        if(params!=null) {
            params.width = AbsListView.LayoutParams.MATCH_PARENT;
            params.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        textViewLibros.setLayoutParams(params);

        bookListView = mLayout.findViewById(R.id.librosListing);
        // The header is added with isSelectable false, so it cannot be clicked, and it takes list
        // position 0, which shifts every book row down by one position.
        bookListView.addHeaderView(textViewLibros, null, false);
        bookListView.setDivider(null);
        SimpleCursorAdapter librosAdapter = new BookCursorAdapter(context, R.layout.item_book, null, columns, to, 0) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // The superclass has already bound the cursor columns, so the text views hold the
                // _id and name values that are read and parsed below.
                View view = super.getView(position, convertView, parent);
                TextView bookNumber = view.findViewById(R.id.book_number);
                TextView bookname = view.findViewById(R.id.libro_name);
                ImageView iconImage = view.findViewById(R.id.book);

                // parseInt throws NumberFormatException if the _id text is not an integer.
                int numLibro = Integer.parseInt(bookNumber.getText().toString());
                String libroNombre = bookname.getText().toString();
                bookname.setText(utils.formatText(libroNombre, utils.getTextFormat(context)));

                if (numLibro == book) {
                    // The adapter position does not count the header, so position + 1 converts it
                    // to the ListView position used by setItemChecked.
                    bookListView.setItemChecked(position + 1, true);
                    iconImage.setColorFilter(context.getResources().getColor(R.color.colorDarkGray));
                } else {
                    iconImage.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                }
                return view;
            }
        };
        bookListView.setAdapter(librosAdapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener()   {
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                bookNumberView = view.findViewById(R.id.book_number);
                // The number is taken from the tapped row's view, so the header offset in position
                // does not matter here.
                int libroNumber = Integer.parseInt(bookNumberView.getText().toString());

                bookNameView = view.findViewById(R.id.libro_name);
                String libroNombre = bookNameView.getText().toString();

                SharedPreferences.Editor mEditor = prefs.edit();
                mEditor.putInt("lastBook", libroNumber);
                mEditor.apply();

                view.setSelected(true);
                dialogo.dismiss();
                Intent myIntent = new Intent(context, BookActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ACTIVITY_NEW_TASK lets the activity start even when context is not an
                // Activity; CLEAR_TOP removes activities above an existing BookActivity.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("Book", libroNumber);
                myIntent.putExtra("BookName", libroNombre);
                context.startActivity(myIntent);
            }
        });
        // The cursor is attached only after the adapter and listeners are set, so the first bind
        // already uses the overridden getView.
        librosAdapter.swapCursor(librosListado);
        msDatabaseHelper.close();
        dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // changeCursor closes the previous cursor, so the book cursor is released once the
                // dialog goes away.
                librosAdapter.changeCursor(null);
            }
        });
        // Posting waits until the list has laid out its rows. Because the header holds position 0,
        // position book is the book-th cursor row.
        bookListView.post(new Runnable() {
            @Override
            public void run() {
                bookListView.setSelection(book);
            }
        });
        dialogo.show();
    }
}
