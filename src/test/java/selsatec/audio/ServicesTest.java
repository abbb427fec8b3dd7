/*
 * Drives the app's screens under Robolectric to check the permission intro, analytics logging, web
 * ad banners, the exit ad, the store promotion and the in-app purchase. Each test builds one or
 * more activities and runs the paused main looper with idle() until queued work finishes. It then
 * checks effects through Robolectric shadows: requested permissions, started intents, toasts,
 * dialogs, log lines and the URL a WebView loaded. State is shared through the AppHelper
 * preferences and static fields of BibleApplication, so each test sets the values it relies on
 * first. The exit-ad test also runs a local HttpServer on the port taken from server_url to serve
 * a page from disk.
 */
package selsatec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.BillingStandIn;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The permission intro, analytics, ads, the exit ad, the promotion and the purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServicesTest {

    /**
     * These are AppHelper's preferences, not the default store: isPurchased, tracking and
     * neverPermissions are read from here, while pref_perm_autostart is read from the default
     * store.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);

    /**
     * Runs every task already queued on the paused main looper; tests call it after each click
     * because the app posts its work instead of running it inline.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Jumps the intro pager to a slide without animation and returns that slide's view so a test
     * can click its button.
     */
    private static View slide(IntroActivity intro, int position) {
        ((ViewPager) intro.findViewById(R.id.introPager)).setCurrentItem(position, false);
        idle();
        // Drains any intents the page change started, so the next getNextStartedActivity call
        // returns only what the following click starts.
        while (shadowOf(intro).getNextStartedActivity() != null) {
        }
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, so this
        // finds the fragment at the given position; the idle above must have created it, or slide
        // is null.
        Fragment slide = intro.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.introPager + ":" + position);
        return slide.getView();
    }

    @Test
    public void introSlidesRequestTheirStepsAndTheOptOutIsStored() {
        // Cleared so that the latitude check below can only pass if the granted permission led to
        // a stored location fix.
        BibleApplication.currentLocation = null;
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        slide(intro, 1).findViewById(R.id.allowButton).performClick();
        // Masking with 0xffff keeps the low 16 bits, so any bits the fragment machinery adds above
        // the request code don't affect the comparison.
        assertEquals(25, shadowOf(intro).getLastRequestedPermission().requestCode & 0xffff);
        VerseImageTest.answerPermission(intro, Manifest.permission.ACCESS_COARSE_LOCATION, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-34.6);
        fix.setLongitude(-58.4);
        // A network fix fed to the shadowed LocationManager after the grant must reach the app's
        // listener and end up in BibleApplication.currentLocation.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(-34.6, BibleApplication.currentLocation.getLatitude(), 1e-9);

        slide(intro, 2).findViewById(R.id.logoIcon).performClick();
        assertEquals(35, shadowOf(intro).getLastRequestedPermission().requestCode & 0xffff);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
        // Denying the phone-state permission must produce the no_permission_alert toast rather
        // than return silently.
        VerseImageTest.answerPermission(intro, Manifest.permission.READ_PHONE_STATE, false);
        assertEquals(app.getString(R.string.no_permission_alert), ShadowToast.getTextOfLatestToast());

        slide(intro, 3).findViewById(R.id.allowButton).performClick();
        Intent overlay = shadowOf(intro).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:selsatec.audio", overlay.getDataString());

        // Registering the component of autostartIntents[2] makes it resolve. The slide then starts
        // that screen, stores chinesePermission as 1 and turns pref_perm_autostart on.
        ComponentName vendor = AppHelper.INSTANCE.autostartIntents[2].getComponent();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        slide(intro, 4).findViewById(R.id.logoIcon).performClick();
        assertEquals(vendor, shadowOf(intro).getNextStartedActivity().getComponent());
        assertEquals(1, prefs.getInt("chinesePermission", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_perm_autostart", false));

        slide(intro, 5).findViewById(R.id.allowButton).performClick();
        // The click alone only opens the dialog; the flag stays false until the dialog's positive
        // button is pressed.
        assertFalse(prefs.getBoolean("neverPermissions", false));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("neverPermissions", false));
        // A fresh intro that finds neverPermissions set finishes at once and hands over to
        // HomeActivity.
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The purchase button is the second child of the layout root under the content frame, so
     * reordering that layout breaks this lookup.
     */
    private static View buyButton(Activity activity) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    /**
     * Counts the log lines under a tag whose message contains the given text, so tests can check
     * how many times an event was logged.
     */
    private static int logs(String tag, String part) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(part))
                count++;
        return count;
    }

    @Test
    public void analyticsReachFirebaseAndFacebookOnlyWhileTrackingIsOn() {
        // Making the FA tag loggable at VERBOSE and turning on Facebook debug app-event logging is
        // what lets the assertions below see these events as ShadowLog lines.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        RemoveAdsActivity activity = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        idle();
        // Firebase's singleton outlives each test's application, so only the call itself shows for sure.
        assertEquals(1, logs("FA", "setCurrentScreen") + logs("FA", "Setting current screen to name, class: Remove ads"));
        buyButton(activity).performClick();
        idle();
        // The Purchase event is recognised by its event-name field in the logged JSON.
        String event = "\"_eventName\":\"Purchase\"";
        assertEquals(1, logs("FacebookSDK.AppEvents", event));

        // With tracking off, neither a second purchase click nor a second screen may add a log
        // line, so both counts stay at 1.
        prefs.edit().putBoolean("tracking", false).apply();
        buyButton(activity).performClick();
        idle();
        assertEquals(1, logs("FacebookSDK.AppEvents", event));
        Robolectric.buildActivity(RemoveAdsActivity.class).setup();
        idle();
        assertEquals(1, logs("FA", "setCurrentScreen") + logs("FA", "Setting current screen to name, class: Remove ads"));
    }

    /**
     * Opens the reader at book 1, chapter 1, verse 1 with Daily set to 0.
     */
    private static Intent readerIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("Book", 1).putExtra("Chap", 1)
                .putExtra("Ver", 1).putExtra("ChapQuant", 50).putExtra("BookName", "Genesis").putExtra("Daily", 0);
    }

    /** Starts the screen, lets the ad chain run, and returns what its web banner loaded. */
    private static String banner(Class<? extends Activity> screen, Intent intent, int webViewId) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The ad chain posts its steps one after another, so the looper is idled repeatedly until
        // the banner has either loaded or been skipped.
        for (int i = 0; i < 20; i++)
            idle();
        WebView web = activity.findViewById(webViewId);
        String url = shadowOf(web).getLastLoadedUrl();
        // The banner's WebView must be visible exactly when a URL was loaded, so a hidden view
        // with a URL fails, and so does a visible empty one.
        assertEquals(url != null, web.getVisibility() == View.VISIBLE);
        return url;
    }

    private String bannerUrl() {
        return app.getString(R.string.server_url) + "a/selsatec.audio.banner.html";
    }

    @Test
    public void adChainsEndInTheWebBannerUnlessPurchasedHiddenOrOffline() {
        assertEquals(bannerUrl(), banner(ReaderActivity.class, readerIntent(), R.id.iframe_banner));
        assertEquals(bannerUrl(), banner(VerseActivity.class, VerseImageTest.verseIntent(1), R.id.iframe_view));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Each flag is set on its own and must suppress the banner on both screens; offline is
        // played by removing the active network. The flag and the network are restored at the end
        // of each pass, so the next pass tests only its own flag.
        for (String key : new String[]{"isPurchased", "noBanner", "offline"}) {
            prefs.edit().putBoolean(key, true).apply();
            if (key.equals("offline"))
                shadowOf(cm).setActiveNetworkInfo(null);
            assertNull(banner(ReaderActivity.class, readerIntent(), R.id.iframe_banner));
            assertNull(banner(VerseActivity.class, VerseImageTest.verseIntent(1), R.id.iframe_view));
            prefs.edit().putBoolean(key, false).apply();
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }

    private static void exitFromMenu(HomeActivity home) {
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
    }

    @Test
    public void exitAdShowsThePageOnceFetchedElseExitsAtOnce() throws Exception {
        // sessionCount and appOpen are set before HomeActivity is built because the exit-ad path
        // reads them.
        BibleApplication.sessionCount = 2;
        AppHelper.INSTANCE.setAppOpen(app, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no server running yet, no exit page is fetched, so confirming exit finishes the
        // activity at once and clears appOpen.
        exitFromMenu(home);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(home.isFinishing());
        assertFalse(prefs.getBoolean("appOpen", true));

        // The path is relative, so the page is read from the working directory the tests run in.
        final byte[] page = Files.readAllBytes(Paths.get("stubs/a/selsatec.audio.exit.html"));
        final CountDownLatch served = new CountDownLatch(1);
        // Listening on localhost at the port of server_url means the app's request for
        // a/selsatec.audio.exit.html reaches this handler.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(app.getString(R.string.server_url)).getPort()), 0);
        server.createContext("/a/selsatec.audio.exit.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
                // Counting down only after the body is written lets the test wait until the whole
                // page has been served.
                served.countDown();
            }
        });
        server.start();
        try {
            AppHelper.INSTANCE.setAppOpen(app, true);
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Advances the paused looper's clock by seven seconds so that work HomeActivity
            // delayed at start gets to run. The latch is then awaited in real time because the
            // server handles the request on its own thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertTrue(served.await(10, TimeUnit.SECONDS));
            // The response arrives off the main thread, so short real sleeps alternate with idles
            // until its result is posted back and handled.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                idle();
            }
        } finally {
            // Stopping the server in finally frees the port even when the wait fails.
            server.stop(0);
        }
        exitFromMenu(home);
        Dialog ad = ShadowDialog.getLatestDialog();
        // The latest dialog must be a new one, the ad, and it must be showing; the activity stays
        // open until the ad is dismissed.
        assertTrue(ad != menu && ad.isShowing());
        WebView web = (WebView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        // The ad's WebView is filled through loadDataWithBaseURL with the served page, whose text
        // contains Thanks for reading.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Thanks for reading"));
        assertFalse(home.isFinishing());
        ad.dismiss();
        idle();
        assertTrue(home.isFinishing());
        assertFalse(prefs.getBoolean("appOpen", true));
    }

    @Test
    public void promotionOffersTheStorePage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clicking the toolbar title opens the promotion dialog; its positive button must start a
        // market intent for this package.
        home.findViewById(R.id.toolbar_title).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.promo_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=selsatec.audio", store.getDataString());
    }

    @Test
    public void purchaseStoresIsPurchasedOnlyWhenPaidAndThenHidesAds() {
        String product = app.getString(R.string.product_id);
        RemoveAdsActivity activity = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        // Without a paid product the purchase fails: a purchase_failed toast appears, isPurchased
        // stays unset and the banner still loads.
        buyButton(activity).performClick();
        idle();
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("isPurchased", false));
        assertEquals(bannerUrl(), banner(VerseActivity.class, VerseImageTest.verseIntent(1), R.id.iframe_view));

        // Marking the product paid in BillingStandIn lets the next click succeed. Resetting it in
        // finally keeps the paid state from carrying into other tests.
        BillingStandIn.setPaidForTests(product, true);
        try {
            buyButton(activity).performClick();
            idle();
        } finally {
            BillingStandIn.setPaidForTests(product, false);
        }
        assertEquals(app.getString(R.string.purchase_ok), ShadowToast.getTextOfLatestToast());
        // Once isPurchased is stored, both banner screens load nothing.
        assertTrue(prefs.getBoolean("isPurchased", false));
        assertNull(banner(VerseActivity.class, VerseImageTest.verseIntent(1), R.id.iframe_view));
        assertNull(banner(ReaderActivity.class, readerIntent(), R.id.iframe_banner));
    }
}
