/*
 * Robolectric tests that drive the home screen and the screens it starts on a 360dp by 640dp xhdpi
 * device. Activities are built through start(), which records every controller so that @After can
 * take each one down. Assertions read the started intents and the saved preferences (lastTab,
 * lastBook, modType, appOpen, numRun, ExtraData). Book lists fill through loaders, so each test
 * waits with rows() before reading the grid. Small helpers fake taps, flings, the options menu and
 * the exit dialog without needing real layout passes.
 */
package selsatec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home screen: books and tabs, the way to a chapter, the menu, the exit dialog and launches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);
    /**
     * Every activity built in a test is added here so none outlives it.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Live activities would be recreated in later tests when the night mode changes. */
    @After
    public void destroyActivities() {
        // Each controller reached resume through setup(), so it is unwound in lifecycle order.
        for (ActivityController<?> controller : controllers)
            controller.pause().stop().destroy();
    }

    @Test
    public void tabsByTapAndSwipeAreRememberedWithTheBook() throws Exception {
        HomeActivity home = home(new Intent());
        GridView grid = home.findViewById(R.id.librosList);
        assertEquals(View.VISIBLE, home.findViewById(R.id.topMenu).getVisibility());
        // Waits for the loader; all 66 books show first, and book numbers start at 1.
        assertEquals(66, rows(grid, 66));
        assertEquals("Genesis", text(grid, 0, R.id.libro_name));
        assertEquals("1", text(grid, 0, R.id.book_number));
        home.findViewById(R.id.oldBooks).performClick();
        assertEquals(39, rows(grid, 39));
        home.findViewById(R.id.newBooks).performClick();
        assertEquals(27, rows(grid, 27));
        assertEquals("Matthew", text(grid, 0, R.id.libro_name));
        // A leftward fling from the last tab wraps to all books. A rightward fling goes back, from
        // all to new and from new to old, and every switch saves lastTab.
        fling(grid, -200);
        assertEquals(66, rows(grid, 66));
        assertEquals("allBooks", prefs.getString("lastTab", ""));
        fling(grid, 200);
        assertEquals(27, rows(grid, 27));
        assertEquals("newBooks", prefs.getString("lastTab", ""));
        fling(grid, 200);
        assertEquals(39, rows(grid, 39));
        fling(grid, -200);
        assertEquals(27, rows(grid, 27));
        // The new testament list starts at book 40, so position 5 opens book 45.
        tap(grid, 5);
        Intent book = shadowOf(home).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(45, book.getIntExtra("Book", 0));
        assertEquals("Romans", book.getStringExtra("BookName"));

        // A new home screen restores the saved tab and highlights it in yellow.
        HomeActivity again = home(new Intent());
        GridView grid2 = again.findViewById(R.id.librosList);
        assertEquals(27, rows(grid2, 27));
        // Advances the main looper clock 300 ms so that the delayed restore of the checked book
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(5, grid2.getCheckedItemPosition());
        assertEquals(app.getResources().getColor(R.color.colorYellow),
                ((TextView) again.findViewById(R.id.newBooks)).getCurrentTextColor());
    }

    @Test
    public void bookOpensItsChaptersAndAChapterOpensTheReader() throws Exception {
        HomeActivity home = home(new Intent());
        GridView books = home.findViewById(R.id.librosList);
        rows(books, 66);
        tap(books, 1);
        // The key is "last" plus the book name; set before BookActivity starts, it makes chapter 7
        // (position 6) the only one drawn in the primary colour.
        prefs.edit().putString("lastExodus", "7").apply();
        BookActivity chapters = start(BookActivity.class, shadowOf(home).getNextStartedActivity()).get();
        GridView grid = chapterGrid(chapters);
        assertEquals(40, grid.getCount());
        assertEquals("1", grid.getItemAtPosition(0));
        assertEquals("40", grid.getItemAtPosition(39));
        int primary = app.getResources().getColor(R.color.colorPrimary);
        assertEquals(primary, ((ColorDrawable) grid.getAdapter().getView(6, null, grid).getBackground()).getColor());
        assertFalse(primary == ((ColorDrawable) grid.getAdapter().getView(5, null, grid).getBackground()).getColor());

        // Tapping position 2 opens chapter 3 and overwrites the saved chapter with "3".
        tap(grid, 2);
        Intent reader = shadowOf(chapters).getNextStartedActivity();
        ReaderTest.assertReader(reader, 2, 3, 40, "Exodus");
        assertEquals("3", prefs.getString("lastExodus", ""));
    }

    @Test
    public void chapterTitleOpensTheBookListWhichOpensAnotherBook() {
        Intent intent = new Intent(app, BookActivity.class).putExtra("Book", 2).putExtra("BookName", "Exodus");
        BookActivity chapters = start(BookActivity.class, intent).get();
        TextView title = chapters.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
        assertEquals("Exodus", title.getText().toString());
        title.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.librosListing);
        // The dialog list holds 67 rows and position n opens book n, so the first row is not a
        // book.
        assertEquals(67, list.getCount());
        tap(list, 40);
        Intent next = shadowOf(chapters).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(40, next.getIntExtra("Book", 0));
        assertEquals("Matthew", next.getStringExtra("BookName"));
        // Choosing a book from the dialog also saves it as lastBook.
        assertEquals(40, prefs.getInt("lastBook", 0));
    }

    @Test
    public void everyMenuItemStartsItsScreenOrPage() {
        HomeActivity home = home(new Intent());
        Menu menu = menu(home);
        assertTrue(menu.findItem(R.id.menu_store).isVisible());
        assertTrue(menu.findItem(R.id.menu_video).isVisible());
        // Each id is paired by index with the entry in expected, so the two arrays must stay in
        // the same order.
        int[] ids = {R.id.menu_notes, R.id.menu_fav, R.id.menu_high, R.id.menu_rateus, R.id.menu_more, R.id.menu_share,
                R.id.menu_feedback, R.id.menu_ads, R.id.menu_settings, R.id.menu_store, R.id.menu_video};
        String[] expected = {NotesActivity.class.getName(), FavoritesActivity.class.getName(), MarkedActivity.class.getName(),
                "market://details?id=selsatec.audio", app.getString(R.string.exit_url), "text/plain", "message/rfc822",
                RemoveAdsActivity.class.getName(), SettingsActivity.class.getName(), app.getString(R.string.store_url),
                app.getString(R.string.video_url)};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(home.onOptionsItemSelected(menu.findItem(ids[i])));
            Intent started = shadowOf(home).getNextStartedActivity();
            // A started intent is identified by its component class, otherwise by its data URI,
            // otherwise by the type of the intent wrapped in EXTRA_INTENT, as with the share and
            // feedback entries.
            String what = started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getData() != null ? started.getData().toString()
                    : ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getType();
            assertEquals(expected[i], what);
        }
    }

    @Test
    public void nightModeFlipsModTypeRecreatesAndTheItemTitleFollows() throws Exception {
        ActivityController<HomeActivity> controller = start(HomeActivity.class, new Intent());
        HomeActivity day = controller.get();
        assertEquals(app.getString(R.string.menu_night), title(day));
        day.onOptionsItemSelected(menu(day).findItem(R.id.menu_night));
        // The toggle recreates the activity, so after idling the controller holds a new instance.
        shadowOf(Looper.getMainLooper()).idle();
        // modType goes from 1 to 2 and back, and the item title follows it between day and night.
        assertEquals(2, prefs.getInt("modType", 0));
        HomeActivity night = controller.get();
        assertNotSame(day, night);
        assertEquals(app.getString(R.string.menu_day), title(night));
        assertLook(night, true);
        night.onOptionsItemSelected(menu(night).findItem(R.id.menu_night));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("modType", 0));
        assertEquals(app.getString(R.string.menu_night), title(controller.get()));
        assertLook(controller.get(), false);
    }

    /** Dark or light window; the book names and numbers stand out from it. */
    private static void assertLook(HomeActivity home, boolean night) throws InterruptedException {
        int window = ((ColorDrawable) home.getWindow().getDecorView().getBackground()).getColor();
        // A luminance below 0.1 counts as a dark window.
        assertEquals(night, ColorUtils.calculateLuminance(window) < 0.1);
        GridView grid = home.findViewById(R.id.librosList);
        // The recreated activity reloads its books, so this waits again before reading a row.
        rows(grid, 66);
        View book = grid.getAdapter().getView(0, null, grid);
        int name = ((TextView) book.findViewById(R.id.libro_name)).getCurrentTextColor();
        int number = ((TextView) book.findViewById(R.id.book_number)).getCurrentTextColor();
        // Book names must reach a contrast of 4.5 and numbers 3, the WCAG AA levels for normal and
        // for large text.
        assertTrue(ColorUtils.calculateContrast(name, window) >= 4.5);
        assertTrue(ColorUtils.calculateContrast(number, window) >= 3);
    }

    @Test
    public void backOpensTheExitDialog() {
        // The static count is set explicitly before the exit dialog is exercised.
        BibleApplication.sessionCount = 0;
        HomeActivity stays = home(new Intent());
        // "No" leaves the screen running and appOpen still true.
        exitButton(stays, R.id.no);
        assertFalse(stays.isFinishing());
        assertTrue(prefs.getBoolean("appOpen", true));

        HomeActivity more = home(new Intent());
        // "More" opens the exit page, finishes the screen and clears appOpen.
        exitButton(more, R.id.more);
        assertEquals(app.getString(R.string.exit_url), shadowOf(more).getNextStartedActivity().getDataString());
        assertTrue(more.isFinishing());
        assertFalse(prefs.getBoolean("appOpen", true));

        // appOpen is restored so the "yes" path also starts from an open app.
        prefs.edit().putBoolean("appOpen", true).apply();
        HomeActivity yes = home(new Intent());
        exitButton(yes, R.id.yes);
        assertTrue(yes.isFinishing());
        assertFalse(prefs.getBoolean("appOpen", true));
    }

    @Test
    public void closedAppFinishesHomeUntilTheLauncherOpensIt() {
        AppHelper.INSTANCE.setAppOpen(app, false);
        // With appOpen false, a home screen started directly finishes at once.
        assertTrue(home(new Intent()).isFinishing());
        // With this flag set, the intro starts home right away, and that intent carries the launch
        // marker.
        prefs.edit().putBoolean("neverPermissions", true).apply();
        IntroActivity intro = start(IntroActivity.class, new Intent()).get();
        assertFalse(home(shadowOf(intro).getNextStartedActivity()).isFinishing());
    }

    @Test
    public void extraDataOpensItsScreenOnce() {
        String[] values = {"Favorites", "Notes", "Daily", "Random", "Settings"};
        Class<?>[] screens = {FavoritesActivity.class, NotesActivity.class, VerseActivity.class, VerseActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < values.length; i++) {
            prefs.edit().putString("ExtraData", values[i]).apply();
            ActivityController<HomeActivity> controller = start(HomeActivity.class, new Intent());
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // ExtraData is cleared to an empty string once used, so each value opens its screen
            // only once.
            assertEquals("", prefs.getString("ExtraData", null));
            // The daily screen gets the text, book id and chapter from the daily verse list, and
            // that text must match the current verse.
            if (values[i].equals("Daily")) {
                ArrayList<String> daily = AppHelper.INSTANCE.getDailyVerse(app);
                assertEquals("daily", started.getStringExtra("from"));
                assertEquals(daily.get(1), started.getStringExtra("v_text"));
                assertEquals(verseOfTheDay(), daily.get(1));
                assertEquals(Integer.parseInt(daily.get(2)), started.getIntExtra("b_id", 0));
                assertEquals(Integer.parseInt(daily.get(5)), started.getIntExtra("c_number", 0));
            }
            // Pausing and resuming must not start the screen a second time.
            controller.pause().resume();
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
        }
    }

    @Test
    public void launchFromIntroCountsRunsSetsTheAlarmOnceAndOffersThePromotion() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A home screen started without the launch marker neither counts a run nor sets the alarm.
        home(new Intent());
        assertEquals(0, prefs.getInt("numRun", 0));
        assertNull(alarms.getNextScheduledAlarm());

        prefs.edit().putInt("numRun", 2).apply();
        HomeActivity third = home(launch());
        // The third launched run sets isAlarm and schedules a repeating alarm with a one-day
        // interval, then shows the promotion dialog.
        assertEquals(3, prefs.getInt("numRun", 0));
        assertEquals(1, prefs.getInt("isAlarm", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(promo.isShowing());
        assertEquals(app.getString(R.string.promo_title), shadowOf(promo).getTitle().toString());
        promo.dismiss();

        home(launch());
        assertEquals(4, prefs.getInt("numRun", 0));
        // The earlier read removed the scheduled alarm, so null here means the fourth run
        // scheduled no new one.
        assertNull(alarms.getNextScheduledAlarm());
        // The same dialog object shows that no new promotion dialog was created on the fourth run,
        // nor on the fifth run without a network.
        assertSame(promo, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home(launch());
        assertEquals(5, prefs.getInt("numRun", 0));
        assertSame(promo, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(third.isFinishing());
    }

    /**
     * Opens and closes its own database and returns column 0 of the current verse, which is the
     * verse text.
     */
    private String verseOfTheDay() {
        BibleDatabase db = new BibleDatabase(app);
        Cursor verse = db.getCurrentVerse();
        String text = verse.getString(0);
        verse.close();
        db.close();
        return text;
    }

    private HomeActivity home(Intent intent) {
        return start(HomeActivity.class, intent).get();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so menus, loaders and
        // dialogs are ready to use.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    private Intent launch() {
        // The Ref extra is what marks a start as coming from the intro, which counts the run.
        return new Intent(app, HomeActivity.class).putExtra("Ref", "IntroActivity");
    }

    /**
     * Builds a fresh menu on each call, so titles reflect the current mode.
     */
    private static Menu menu(HomeActivity home) {
        Menu menu = new PopupMenu(home, home.findViewById(R.id.librosList)).getMenu();
        home.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String title(HomeActivity home) {
        return menu(home).findItem(R.id.menu_night).getTitle().toString();
    }

    private static void exitButton(HomeActivity home, int button) {
        // Back opens the exit dialog instead of finishing the screen; the clicked button must
        // dismiss it.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }

    private static GridView chapterGrid(Activity activity) {
        // The chapter grid has no id and is read as the first child of the content view.
        return (GridView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Idles until the loader has put n rows in the grid; returns the row count. */
    private static int rows(AdapterView<?> grid, int n) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds, because the loader works off the main
        // thread. The last count is returned even if n was not reached, so the caller's
        // assertEquals shows the actual number.
        for (int i = 0; i < 250 && grid.getCount() != n; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return grid.getCount();
    }

    private static String text(AdapterView<?> grid, int position, int id) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
    }

    private static void tap(AdapterView<?> list, int position) {
        // Builds the row from the adapter and clicks it with the adapter's item id, so no layout
        // pass is needed.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    private static void fling(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        // 360 dp at xhdpi is 720 px, so x = 360 is the middle of the screen.
        float x = 360, y = 300;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        // Three events 20 ms apart move 200 px horizontally in 40 ms, about 5 px per ms, with no
        // vertical change.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
    }
}
