package selsatec.audio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view that shows the verse on the verse image.
 */
public class ReceiveBetter extends AppCompatTextView {

    public ReceiveBetter(Context context) {
        super(context);
    }

    public ReceiveBetter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
