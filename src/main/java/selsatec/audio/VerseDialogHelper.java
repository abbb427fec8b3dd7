/*
 * Shows a font size dialog that previews the current verse from BibleDatabase. Moving the seek bar
 * resizes the preview and queues the new size in a preferences editor. OK applies the edit and
 * restarts ReaderActivity with the position values passed to showVerseDialog. Cancel, or
 * dismissing the dialog, drops the queued size.
 */
package selsatec.audio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class VerseDialogHelper {

    private final AppHelper utils = AppHelper.INSTANCE;
    private TextView numberView;
    private TextView textView;
    private Context context;
    SeekBar fontSeekBar;

    public VerseDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * The six arguments are only forwarded as ReaderActivity extras, so they must describe the
     * position the reader should return to.
     */
    public void showVerseDialog(int Ver, int Book, int Chap, int ChapQuant, String BookName, int Daily){

        BibleDatabase msDatabaseHelper = new BibleDatabase(context);
        msDatabaseHelper.open();
        final Cursor verTexto = msDatabaseHelper.getCurrentVerse();

        // One editor serves the whole dialog, so each seek bar move overwrites the same fontSize
        // key and only the last value is saved on OK.
        final SharedPreferences.Editor mEditor = utils.getPreferences(context).edit();
        final Dialog dialogo = new Dialog(context);
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogo.setCancelable(true);
        RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_font_size, null);
        dialogLayout.setMinimumHeight(
                (int) (4 * 1000 / context.getResources().getDisplayMetrics().scaledDensity));
        numberView = dialogLayout.findViewById(R.id.ver_numero_font);
        textView = dialogLayout.findViewById(R.id.ver_texto_font);
        final Button okButton = dialogLayout.findViewById(R.id.ok);
        Button cancelButton = dialogLayout.findViewById(R.id.cancel);
        // The cursor must already be positioned on a row that has texto and numero columns; both
        // values are copied into the views here, so nothing reads the cursor later.
        final String texto = utils.formatText(verTexto.getString(verTexto.getColumnIndex("texto")), utils.getTextFormat(context));
        textView.setText(texto);
        numberView.setText(verTexto.getString(verTexto.getColumnIndex("numero")));
        dialogo.setContentView(dialogLayout);
        dialogo.show();

        fontSeekBar = dialogLayout.findViewById(R.id.fontSeekBar);
        fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each seek bar step adds 4 points from a base of 16: progress 0 gives 16, and
                // progress 3 gives 28 for the verse and 30 for the number.
                int newfontSize = 16 + progress * 4;
                mEditor.putInt("fontSize", newfontSize);
                textView.setTextSize(newfontSize);
                numberView.setTextSize(newfontSize + 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This is the only place the queued font size is saved.
                mEditor.apply();
                dialogo.dismiss();
                Intent myIntent = new Intent(context, ReaderActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("Ver", Ver);
                myIntent.putExtra("Book", Book);
                myIntent.putExtra("Chap", Chap);
                myIntent.putExtra("ChapQuant", ChapQuant);
                myIntent.putExtra("BookName", BookName);
                myIntent.putExtra("Daily", Daily);
                // context must be an Activity, because the next statement casts it to turn off the
                // transition animation.
                context.startActivity(myIntent);
                ((Activity) context).overridePendingTransition(0,0);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogo.dismiss();
            }
        });
        // Closing here is possible because the verse text and number were already copied into the
        // dialog's views.
        verTexto.close();
        msDatabaseHelper.close();
    }
}
