/*
 * A plain text view for the verse shown on the verse image; both constructors pass straight to
 * AppCompatTextView, and the two-argument one is the one layout inflation uses.
 */
package selsatec.audio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view that shows the verse on the verse image.
 */
public class VerseTitleView extends AppCompatTextView {

    public VerseTitleView(Context context) {
        super(context);
    }

    public VerseTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
