package selsatec.audio;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens that show the support action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
