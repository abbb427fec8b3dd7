/*
 * Replaces the default link handling in verse text. When a touch is released, the touch point is
 * mapped to a character offset, and the first URLSpan at that offset is checked. A URL starting
 * with B is read as a book, chapter and verse reference; the book id, name and chapter count are
 * looked up in BibleDatabase, stored as the last-read position, and ReaderActivity is opened
 * there. Touches on any other link, or away from links, go to LinkMovementMethod.
 */
package selsatec.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class VerseLinkMovementMethod extends LinkMovementMethod {

    private static VerseLinkMovementMethod instance;
    private final AppHelper utils = AppHelper.INSTANCE;

    public VerseLinkMovementMethod() {
        super();
    }

    public static VerseLinkMovementMethod getInstance() {
        // The instance is created on first use and shared after that; creation is not
        // synchronized.
        if (instance == null) instance = new VerseLinkMovementMethod();
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();
        Context context = BibleApplication.getAppContext();
        SharedPreferences prefs = utils.getPreferences(context);

        if (action == MotionEvent.ACTION_UP) {
            // Subtracting the padding and adding the scroll converts the view's touch coordinates
            // into layout coordinates, which getLineForVertical and getOffsetForHorizontal expect.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns the spans that cover that single offset; only the first
            // is used.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length == 0) {
                return super.onTouchEvent(widget, buffer, event);
            }

            String searchString = link[0].getURL();
            if (searchString.startsWith("B")) {
                BibleDatabase msDatabaseHelper = new BibleDatabase(context);
                msDatabaseHelper.open();
                // The URL must look like B:book chapter:verse with an optional -end; for example,
                // B:3 5:10-12 gives book 3, chapter 5 and verse 10. A URL without the space or
                // colons throws an index exception, and non-numeric parts throw
                // NumberFormatException.
                String[] busqueda = searchString.split(" ");
                String[] busquedaLibro = busqueda[0].split(":");
                String[] busquedaCapitulo = busqueda[1].split(":");

                String numeroLibro = busquedaLibro[1];
                int capitulo = Integer.parseInt(busquedaCapitulo[0]);
                int versiculo = Integer.parseInt(busquedaCapitulo[1].split("-")[0]);

                // The book number from the link is mapped to a database id first, and the name and
                // chapter count are looked up by that id.
                String nombreLibro = msDatabaseHelper.getBookName(msDatabaseHelper.getBookId(Integer.parseInt(busquedaLibro[1])));
                nombreLibro = utils.formatText(nombreLibro, utils.getTextFormat(context));

                int idLibroCapitulo = msDatabaseHelper.getBookId(Integer.parseInt(busquedaLibro[1]));
                int cantidadCapitulosLibro = msDatabaseHelper.getChapterCount(idLibroCapitulo);
                msDatabaseHelper.close();

                SharedPreferences.Editor mEditor = prefs.edit();
                // The chapter is stored as a string under a key built from the formatted book
                // name, while lastBook stores the id.
                mEditor.putString("last" + nombreLibro, String.valueOf(capitulo));
                mEditor.putInt("lastBook", idLibroCapitulo);
                mEditor.apply();

                Intent myIntent;
                myIntent = new Intent(context, ReaderActivity.class);
                // The context is the application context, so FLAG_ACTIVITY_NEW_TASK is required to
                // start an activity from it.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("Book", idLibroCapitulo);
                myIntent.putExtra("Chap", capitulo);
                myIntent.putExtra("Ver", versiculo);
                myIntent.putExtra("ChapQuant", cantidadCapitulosLibro);
                myIntent.putExtra("BookName", nombreLibro);
                context.startActivity(myIntent);
                // Returning true consumes the touch so LinkMovementMethod does not also act on the
                // link.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
