/*
 * Lists books from a content provider in a grid with three tabs (all, old and new), opens
 * BookActivity for a tapped book, and hosts the home menu and exit dialog. onCreate loads counters
 * and settings from two preference stores, selects the saved tab, starts a CursorLoader, wires tab
 * clicks, swipes and item taps, and schedules an interstitial load. Each tab change goes through
 * the same path: save the tab name, let selectTab set currentBookUri and the scroll position, then
 * restart loader 112 so onCreateLoader queries the new URI. onResume forwards a pending
 * "ExtraData" shortcut to its screen once, then clears it.
 */
package selsatec.audio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;

import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements the loader callbacks itself, so onCreateLoader, onLoadFinished and onLoaderReset all
 * read and write this instance's currentBookUri and bookAdapter.
 */
public class HomeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Number of launches that came from Splash or IntroActivity, persisted as "numRun" and checked
     * against a fixed list of counts to decide when to show a promotion.
     */
    int runCount;
    /**
     * Copy of "isAlarm" read in onCreate: 0 until the daily verse alarm has been scheduled, after
     * which 1 is stored so later launches skip scheduling.
     */
    int alarmSet;
    /**
     * AppCompatDelegate night-mode constant persisted as "modType", defaulting to MODE_NIGHT_NO,
     * and applied app-wide in onCreate.
     */
    int displayMode;
    /**
     * Read from "exits" with a default parsed from R.string.exit_inter; only a positive value lets
     * the exit dialog pass it to showExitAd.
     */
    int exitCount;
    /**
     * Shortcut name read from "ExtraData"; onResume maps it to a screen and sets it to null once
     * that screen has been started.
     */
    private String extraData;
    /**
     * Value of the "Ref" launch extra, replaced by "nulo" when missing or empty, so later equals
     * calls never run on null.
     */
    private String referrer = "nulo";
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    /**
     * Used only to post adLoadTask with a delay and to remove it again in onPause and onDestroy.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private SharedPreferences prefs;
    /**
     * Single editor created in onCreate and reused by the tab and item listeners; each of them
     * calls apply after writing.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Assigned only when the delayed adLoadTask runs, so it stays null if the activity pauses
     * within seven seconds; onDestroy checks for that.
     */
    private RequestQueue exitAdQueue;
    private Runnable adLoadTask;
    /**
     * Number of the last book opened, read from "lastBook" and rewritten on each item tap;
     * selectTab uses it to scroll back to that book.
     */
    int lastBook;
    /**
     * Static boundary parsed from R.string.last_nt_book in onCreate; selectTab compares lastBook
     * with it to work out positions in the old and new lists.
     */
    public static int lastNtBook;
    /**
     * Always one of the three BooksContract URIs once selectTab has matched a name; clickNavButton
     * compares it by reference, not with equals.
     */
    private Uri currentBookUri;
    private TextView selectedBookNumberView, selectedBookName;
    private BookCursorAdapter bookAdapter;
    private TextView toolbarTitle, allBooksTab, oldBooksTab, newBooksTab;
    private Context context;
    private AppCompatActivity activity;
    private GridView booksList;
    private boolean purchased;
    /**
     * Matched by index with viewIds, so "_id" fills book_number and "nombre" fills libro_name;
     * both arrays must stay the same length and order.
     */
    private final String[] cursorColumns = {"_id", "nombre"};
    private final int[] viewIds = {R.id.book_number, R.id.libro_name};

    /**
     * Waits 200 ms, then checks the item before position when position is positive and scrolls so
     * that position - 3 sits at the top over 120 ms. Example: position 10 checks index 9 and
     * scrolls index 7 to the top, which leaves the chosen book a few rows down rather than at the
     * edge.
     */
    public void scrollToSelection(final GridView list, final int position) {
        list.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position > 0) {
                    list.setSelection(position - 1);
                    list.setItemChecked(position - 1, true);
                }
                list.smoothScrollToPositionFromTop(position - 3, 0, 120);
            }
        }, 200);
    }

    /**
     * Styles the chosen tab with the yellow text and the selected-border background and resets the
     * other two, then sets currentBookUri and scrolls. It does not reload data: callers restart
     * the loader afterwards. An unknown name changes nothing, and currentBookUri keeps its
     * previous value.
     */
    public void selectTab(String type) {
        switch (type) {
            case "newBooks":
                newBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                allBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);

                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                oldBooksTab.setTextColor(Color.WHITE);
                currentBookUri = BooksContract.newBooksUri;
                // New-list positions start at the boundary, so lastBook 45 with lastNtBook 39
                // scrolls to position 6; a last book below the boundary is not in this list, so
                // the list scrolls to the top.
                if (lastBook >= lastNtBook) {
                    scrollToSelection(booksList, lastBook - lastNtBook);
                } else {
                    scrollToSelection(booksList, 0);
                }
                break;
            case "oldBooks":
                oldBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                allBooksTab.setBackgroundResource(0);

                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                currentBookUri = BooksContract.oldBooksUri;
                // Old books keep their own numbering, so lastBook is used as the position when it
                // is at or below the boundary; a later book scrolls to the top instead.
                if (lastBook <= lastNtBook) {
                    scrollToSelection(booksList, lastBook);
                } else {
                    scrollToSelection(booksList, 0);
                }
                break;
            case "allBooks":
                allBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);

                allBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(Color.WHITE);
                currentBookUri = BooksContract.allBooksUri;
                // The full list holds every book in order, so lastBook is used directly with no
                // offset.
                scrollToSelection(booksList, lastBook);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.menu_home, menu);

        MenuItem item = menu.findItem(R.id.menu_night);
        menu.findItem(R.id.notes);
        MenuItem pubItem = menu.findItem(R.id.menu_store),
                vidItem = menu.findItem(R.id.menu_video);

        if (!appHelper.isFeatureEnabled(context, "str"))
            pubItem.setVisible(false);

        if (!appHelper.isFeatureEnabled(context, "vid"))
            vidItem.setVisible(false);

        // displayMode holds the AppCompatDelegate night-mode value, so MODE_NIGHT_YES means night is on
        // and the item offers day instead.
        if (displayMode == AppCompatDelegate.MODE_NIGHT_YES)
            item.setTitle(getResources().getString(R.string.menu_day));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;

        switch (id) {
            case R.id.menu_notes:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Notes");

                intent = new Intent(this, NotesActivity.class);
                break;
            case R.id.menu_fav:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Favorites");

                intent = new Intent(this, FavoritesActivity.class);
                break;
            case R.id.menu_high:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Marked");

                intent = new Intent(this, MarkedActivity.class);
                break;
            case R.id.menu_rateus:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Rate Us");

                appHelper.rateApp(context);
                return true;
            case R.id.menu_more:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "More apps");

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.exit_url)));
                break;
            case R.id.menu_share:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Share app");

                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));
                // The share body is followed by a newline and a store link built from this app's
                // package name, so the link follows the installed package.
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body) + "\n" + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                intent.setType("text/plain");

                // Wrapping in a chooser makes the user pick the receiving app each time instead of
                // using a saved default.
                intent = Intent.createChooser(intent, getResources().getString(R.string.menu_share));
                break;
            case R.id.menu_feedback:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Feedback");

                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title) + ": " + getPackageName());
                // The message/rfc822 type limits the chooser to apps that handle email messages;
                // the subject carries the package name.
                intent.setType("message/rfc822");

                intent = Intent.createChooser(intent, getResources().getString(R.string.feedback_client));

                break;
            case R.id.menu_ads:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Remove ads");

                // When either resource string is empty the item does nothing and no
                // RemoveAdsActivity opens.
                if (getResources().getString(R.string.product_id).equals("") || getResources().getString(R.string.merchant_id).equals(""))
                    return true;


                intent = new Intent(HomeActivity.this, RemoveAdsActivity.class);
                break;

            case R.id.menu_night:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Night");

                // Any value other than MODE_NIGHT_NO switches to MODE_NIGHT_NO. Only MODE_NIGHT_NO switches
                // to MODE_NIGHT_YES.
                if (displayMode == AppCompatDelegate.MODE_NIGHT_YES || displayMode != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    displayMode = AppCompatDelegate.MODE_NIGHT_NO;
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    displayMode = AppCompatDelegate.MODE_NIGHT_YES;
                }

                // Persisting the new value lets onCreate apply the same mode through
                // setDefaultNightMode on every later start.
                prefs.edit().putInt("modType", displayMode).apply();

                // Recreating rebuilds this screen so both the new theme and the swapped day/night
                // menu title take effect at once.
                recreate();

                return true;
            case R.id.menu_settings:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Settings");

                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.menu_store:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Store");

                appHelper.openFeature(context, "str");
                return true;
            case R.id.menu_video:
                if (tracker != null)
                    tracker.logEvent(context, "Home menu", "Click", "Video");

                appHelper.openFeature(context, "vid");
                return true;
            default:
                return true;
        }
        // Reached only by the cases that assigned intent.
        startActivity(intent);

        return true;
    }

    /**
     * Cycles tabs by simulating a click: "next" goes all, old, new, then back to all, and "prev"
     * goes the reverse way. performClick runs the tab's own listener, so swipes save the tab and
     * restart the loader exactly like a tap. An unknown type, or a URI that matches none of the
     * three, does nothing.
     */
    public void clickNavButton(String type) {
        TextView tab;
        switch (type) {
            case "next":
                if (currentBookUri == BooksContract.allBooksUri)
                    tab = oldBooksTab;
                else if (currentBookUri == BooksContract.oldBooksUri)
                    tab = newBooksTab;
                else if (currentBookUri == BooksContract.newBooksUri)
                    tab = allBooksTab;
                else
                    return;
                break;
            case "prev":
                if (currentBookUri == BooksContract.allBooksUri)
                    tab = newBooksTab;
                else if (currentBookUri == BooksContract.oldBooksUri)
                    tab = allBooksTab;
                else if (currentBookUri == BooksContract.newBooksUri)
                    tab = oldBooksTab;
                else
                    return;
                break;
            default:
                return;
        }
        tab.performClick();
    }

    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this, R.style.popupRationaleStyle);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_exit, null);

        Button yes = layout.findViewById(R.id.yes),
                more = layout.findViewById(R.id.more),
                no = layout.findViewById(R.id.no);

        dialog.setContentView(layout);
        dialog.show();

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The exit ad is shown only when all four hold: exitCount above zero, a network
                // connection, no purchase, and more than one session. That branch neither marks
                // the app closed nor finishes here. Otherwise the app is marked not open and
                // finishAffinity closes this task's activities.
                if (exitCount > 0 && appHelper.isNetworkAvailable(context) && !purchased && ((BibleApplication) getApplication()).getSessionCount() > 1) {
                    appHelper.showExitAd(exitCount, context);
                } else {
                    appHelper.setAppOpen(getApplicationContext(), false);

                    finishAffinity();
                }
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (tracker != null)
                    tracker.logEvent(context, "Exit menu", "Button", "More");

                // Opens the exit URL first, then marks the app closed and finishes every activity
                // in the task.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.exit_url)));

                startActivity(intent);

                appHelper.setAppOpen(getApplicationContext(), false);

                finishAffinity();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        context = this;
        activity = this;

        appHelper.setupWindow(this, getWindow());

        allBooksTab = findViewById(R.id.allBooks);
        oldBooksTab = findViewById(R.id.oldBooks);
        newBooksTab = findViewById(R.id.newBooks);

        // Integer.parseInt throws NumberFormatException if this resource is not a plain integer.
        lastNtBook = Integer.parseInt(context.getString(R.string.last_nt_book));

        LinearLayout linearlayout = findViewById(R.id.topMenu);

        // The tab bar is hidden when the boundary is below 30, which leaves only the list for the
        // last saved tab.
        if (lastNtBook < 30)
            linearlayout.setVisibility(View.GONE);

        // Two stores are used: the default shared preferences hold settings such as "verTime" and
        // the permission flags, while appHelper's preferences hold app state such as "lastBook",
        // "lastTab" and "modType".
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        prefs = appHelper.getPreferences(context);

        prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);

        String prevTab = prefs.getString("lastTab", "allBooks"),
                notificationTime = sharedPrefs.getString("verTime", appHelper.getDefaultVerseTime());

        runCount = prefs.getInt("numRun", 0);
        alarmSet = prefs.getInt("isAlarm", 0);
        displayMode = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        // The default number of exits comes from a resource string, which must parse as an
        // integer.
        exitCount = prefs.getInt("exits", Integer.parseInt(getString(R.string.exit_inter)));
        purchased = prefs.getBoolean("isPurchased", false);
        extraData = prefs.getString("ExtraData", "");

        boolean hasLocationPermission = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasPhoneStatePermission = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        boolean canSystemAlert = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSystemAlert = Settings.canDrawOverlays(context);
        }

        // The current permission states are written into the settings store on every start.
        // canSystemAlert stays false below API 23, because Settings.canDrawOverlays exists only
        // from M on.
        sharedPrefs.edit().putBoolean("pref_perm_location", hasLocationPermission).apply();
        sharedPrefs.edit().putBoolean("pref_perm_state", hasPhoneStatePermission).apply();
        sharedPrefs.edit().putBoolean("pref_perm_overlay", canSystemAlert).apply();

        // Passing false applies the XML defaults only if they have not been applied before, so
        // values the user already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);

        prefsEditor = prefs.edit();

        // Applies the stored night mode app-wide; the menu toggle later changes both this setting
        // and the stored value.
        AppCompatDelegate.setDefaultNightMode(displayMode);

        Bundle extras = getIntent().getExtras();

        // getString returns null when "Ref" is absent from non-empty extras, which the next check
        // handles.
        if (extras != null && !extras.isEmpty())
            referrer = extras.getString("Ref");

        if (referrer == null || referrer.isEmpty())
            referrer = "nulo";

        // Set a screen name for analytics
        if (tracker != null)
            tracker.logScreenView(this, "Home");

        // Launch counting, alarm setup and promotions happen only for entries from Splash or
        // IntroActivity, so coming back from other screens does not count as a run.
        if (referrer.equals("Splash") || referrer.equals("IntroActivity")) {
            appHelper.trackLaunch(context, tracker, "tool");

            runCount++;
            prefs.edit().putInt("numRun", runCount).apply();

            String ans = getResources().getString(R.string.notification);

            // The alarm is scheduled only while "isAlarm" is 0 and R.string.notification is "1";
            // storing 1 afterwards keeps later launches from scheduling it again.
            if (alarmSet == 0 && ans.equals("1")) {
                // Expects hours and minutes separated by a colon; parsing drops leading zeros, so
                // "07:05" becomes "7:5".
                String[] timeParts = notificationTime.split(":");

                int minute = Integer.parseInt(timeParts[1]);
                int hour = Integer.parseInt(timeParts[0]);

                String actualTime = hour + ":" + minute;

                appHelper.setAlarm(1, actualTime, context, "day", "VesselsAnswered", 1, "verTime");

                prefs.edit().putInt("isAlarm", 1).apply();
            }

            // Promotions are shown only on the listed run counts, and only with a network
            // connection and an available tracker.
            if ((runCount == 3 || runCount == 5 || runCount == 7 || runCount == 9 || runCount == 12 || runCount == 15 || runCount == 18 || runCount == 22 || runCount == 27 || runCount == 33 || runCount == 38) && appHelper.isNetworkAvailable(context) && referrer != null && tracker != null)
                appHelper.showPromotion(tracker, context, this);
        }

        // toolbarTitle is assigned only inside this block, and the title click listener set later
        // relies on an action bar being present.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.action_bar_title, null);

            toolbarTitle = v.findViewById(R.id.toolbar_title);

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(v);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0);
            toolbarTitle.setText(getResources().getString(R.string.title));
        }

        booksList = findViewById(R.id.librosList);
        booksList.setTextFilterEnabled(true);

        // Must run before initLoader, because onCreateLoader builds its query from the
        // currentBookUri that selectTab sets.
        selectTab(prevTab);

        // Every tab listener restarts this same loader id, so a new query replaces the previous
        // one rather than running beside it.
        LoaderManager.getInstance(activity).initLoader(112, null, this);

        // Starts with no cursor; onLoadFinished swaps one in. Each time a cell is bound, getView
        // reformats the book name with appHelper's current text format.
        bookAdapter = new BookCursorAdapter(this, R.layout.item_home_book, null, cursorColumns, viewIds, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View listItemView = super.getView(position, convertView, parent);

                TextView numberView = listItemView.findViewById(R.id.book_number),
                        nameView = listItemView.findViewById(R.id.libro_name);

                nameView.setText(appHelper.formatText(nameView.getText().toString(), appHelper.getTextFormat(context)));

                return listItemView;
            }
        };

        booksList.setAdapter(bookAdapter);

        // The three tab listeners share one sequence: animate the list for 1000 ms, save the tab
        // name, style and scroll through selectTab, then restart the loader with the new URI.
        allBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(booksList, 1000);

                prefsEditor.putString("lastTab", "allBooks").apply();

                selectTab("allBooks");

                LoaderManager.getInstance(activity).restartLoader(112, null, HomeActivity.this);
            }
        });

        oldBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(booksList, 1000);

                prefsEditor.putString("lastTab", "oldBooks").apply();

                selectTab("oldBooks");

                LoaderManager.getInstance(activity).restartLoader(112, null, HomeActivity.this);
            }
        });

        newBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(booksList, 1000);

                prefsEditor.putString("lastTab", "newBooks").apply();

                selectTab("newBooks");

                LoaderManager.getInstance(activity).restartLoader(112, null, HomeActivity.this);
            }
        });

        // The book number comes from the cell's text, not from the position, so it stays correct
        // in any tab. Saving it as "lastBook" lets selectTab scroll back to it later. parseInt
        // needs that text to be an integer.
        booksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;

                selectedBookNumberView = view.findViewById(R.id.book_number);

                int book = Integer.parseInt(selectedBookNumberView.getText().toString());

                selectedBookName = view.findViewById(R.id.libro_name);

                String bookName = selectedBookName.getText().toString();

                prefsEditor.putInt("lastBook", book);
                prefsEditor.apply();

                view.setSelected(true);

                intent = new Intent(HomeActivity.this, BookActivity.class);
                intent.putExtra("Book", book);
                intent.putExtra("BookName", bookName);

                startActivity(intent);
            }
        });

        // A title tap logs an event and shows a promotion only when the tracker is available.
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tracker != null) {
                    tracker.logEvent(context, "Home title", "Click", "Play");

                    appHelper.showPromotion(tracker, context, HomeActivity.this);
                }
            }
        });

        // A right swipe moves to the previous tab and a left swipe to the next, both through
        // clickNavButton.
        booksList.setOnTouchListener(new GestureTouchListener(this) {
            @Override
            public void onSwipeRight() {
                clickNavButton("prev");
            }

            @Override
            public void onSwipeLeft() {
                clickNavButton("next");
            }
        });

        // Keeps the Runnable in adLoadTask so onPause and onDestroy can cancel it; the
        // interstitial loads only if the screen stays in front for seven seconds, since onResume
        // does not post it again.
        handler.postDelayed(adLoadTask = new Runnable() {
            @Override
            public void run() {
                exitAdQueue = appHelper.loadInterstitial(context);
            }
        }, 7000);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (appHelper.shouldFinish(this))
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (appHelper.shouldFinish(this))
            finish();

        // Two steps: the stored name maps to an index, and the index picks the screen; "Random"
        // opens VerseActivity without extras, "Daily" adds the verse data.
        if (extraData != null && !extraData.equals("")) {
            int selectedTab;
            Intent intent = null;

            switch (extraData) {
                case "Favorites":
                    selectedTab = 0;
                    break;
                case "Notes":
                    selectedTab = 1;
                    break;
                case "Daily":
                    selectedTab = 2;
                    break;
                case "Random":
                    selectedTab = 3;
                    break;
                case "Settings":
                    selectedTab = 4;
                    break;
                default:
                    selectedTab = -1;
                    break;
            }

            switch (selectedTab) {
                case 0:
                    intent = new Intent(context, FavoritesActivity.class);
                    break;
                case 1:
                    intent = new Intent(context, NotesActivity.class);
                    break;
                case 2:
                    intent = new Intent(context, VerseActivity.class);

                    // Fields are read by fixed index: 0 chapter count, 1 verse text, 2 book id, 3
                    // book name, 4 verse number, 5 chapter number, 7 background. An empty list
                    // opens VerseActivity with no extras.
                    ArrayList<String> dailyPhrase = appHelper.getDailyVerse(context);

                    if (dailyPhrase.size() > 0) {
                        int chapterQuantity = Integer.parseInt(dailyPhrase.get(0));
                        String verse = dailyPhrase.get(1);
                        int book = Integer.parseInt(dailyPhrase.get(2));
                        String bookName = dailyPhrase.get(3);
                        int verseNumber = Integer.parseInt(dailyPhrase.get(4));
                        int chapterNumber = Integer.parseInt(dailyPhrase.get(5));
                        Integer.parseInt(dailyPhrase.get(6));
                        int imgBg = Integer.parseInt(dailyPhrase.get(7));

                        intent.putExtra("ChapQuant", chapterQuantity);
                        intent.putExtra("v_text", verse);
                        intent.putExtra("b_name", bookName);
                        intent.putExtra("v_number", verseNumber);
                        intent.putExtra("c_number", chapterNumber);
                        intent.putExtra("b_id", book);
                        intent.putExtra("imgBg", imgBg);
                        intent.putExtra("from", "daily");
                    }
                    break;
                case 3:
                    intent = new Intent(context, VerseActivity.class);
                    break;
                case 4:
                    intent = new Intent(context, SettingsActivity.class);
                    break;
                default:
                    break;
            }

            // An unknown name leaves intent null, so extraData is kept and checked again on each
            // resume. Otherwise the field and the stored value are cleared first, so the shortcut
            // runs only once.
            if (intent != null) {
                extraData = null;

                prefs.edit().putString("ExtraData", "").apply();

                // FLAG_ACTIVITY_NEW_TASK is added to the intent before the shortcut screen starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(adLoadTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        appHelper.setActivityActive(false, this);

        extraData = null;

        if (exitAdQueue != null)
            exitAdQueue.cancelAll(this);

        handler.removeCallbacks(adLoadTask);

        getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS).edit().putString("ExtraData", "").apply();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(activity, currentBookUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (!c.isClosed()) {
            bookAdapter.swapCursor(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        bookAdapter.swapCursor(null);
    }

    /**
     * Built as a field while the activity is constructed, so its no-argument Handler constructor
     * binds it to the main thread's Looper, and adLoadTask therefore runs on the main thread.
     */
    private static class WeakHandler extends Handler {
        public WeakHandler(final HomeActivity activity) {
            new WeakReference<>(activity);
        }
    }
}
