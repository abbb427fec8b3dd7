/*
 * Gathers the helpers every screen uses, reached through the single INSTANCE, so all calls share
 * one object. Most methods are stateless and work on what they are given. The exception is
 * exitAdHtml: loadInterstitial fills it and showExitAd reads it, so the exit ad appears only if
 * loading finished first; otherwise the app exits at once. Settings are split between the private
 * "BiblePreferences" file (getPreferences) and the default preferences (alarm time, toolbar flag).
 * exit writes appOpen false, and shouldFinish reads it back. Activity launches go through start,
 * which adds a new-task flag when the context is not an Activity.
 */
package selsatec.audio;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pub.devrel.easypermissions.PermissionRequest;

/** Shared helpers for every screen: preferences, text, sharing, alarms, ads and window set-up. */
public enum AppHelper {

    /**
     * The only constant, so exitAdHtml exists once per process and every screen sees the same
     * loaded page.
     */
    INSTANCE;

    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
    /**
     * Request code sent with the overlay settings screen; it comes back to the host fragment's
     * onActivityResult when the user returns.
     */
    private static final int OVERLAY_REQUEST = 45;

    /** Vendor screens where the user allows the app to start on its own. */
    public final Intent[] autostartIntents = {
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")
    };

    /** The exit ad page, once loadInterstitial has fetched it. */
    private String exitAdHtml;

    /**
     * Builds an explicit intent for a fixed package and activity; starting one on a device without
     * that activity throws ActivityNotFoundException.
     */
    private static Intent component(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    // ---- units and preferences

    public int dpToPx(Context context, int dp) {
        // Multiplies by the display density and rounds: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        // Inverse of dpToPx: 44 px at density 2.75 gives 16 dp, though rounding can make a round
        // trip differ by one.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public SharedPreferences getPreferences(Context context) {
        // BibleDatabase.open writes "bookTotal" into this same private file; alarm times and the
        // toolbar flag live in the default preferences instead.
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    public boolean isTrackingEnabled(Context context) {
        // Defaults to true, so tracking stays on until false has been stored.
        return getPreferences(context).getBoolean("tracking", true);
    }

    // ---- text

    /** The Bible's language code, e.g. "en_US". */
    public String getTextFormat(Context context) {
        // Passed as formatText's format argument, which uses only the part before the underscore.
        return context.getString(R.string.tts_lang);
    }

    /** Trims and capitalises the first letter in the given language; markup is kept, and a second call changes nothing. */
    public String formatText(String text, String format) {
        // Null input gives "" and blank input gives "" after trimming, so callers never get null
        // back.
        if (text == null)
            return "";
        String t = text.trim();
        if (t.isEmpty())
            return t;
        // Only the language part is used, so "en_US" gives Locale "en"; null falls back to the
        // device default. The locale matters for letters whose upper case differs by language.
        Locale locale = format == null ? Locale.getDefault() : new Locale(format.split("_")[0]);
        // Only the first character is upper-cased and the rest is kept: "  in the beginning "
        // gives "In the beginning".
        return t.substring(0, 1).toUpperCase(locale) + t.substring(1);
    }

    /** Share text for "FB" (quote only), "WA" (reference in bold) or "Other". */
    public String formatVerse(Context context, String type, String bookName, String chapter, String verse, String text) {
        // "John", "3", "16" gives "John 3:16", which the "WA" type turns into "*John 3:16*".
        String reference = bookName + " " + chapter + ":" + verse;
        if ("WA".equals(type))
            reference = "*" + reference + "*";
        // Html.fromHtml turns the stored text's markup into plain characters before quoting, so
        // tags never reach the shared text.
        String quote = "✝ " + reference + "\n\n\"" + Html.fromHtml(text).toString().trim() + "\"";
        if ("FB".equals(type))
            return quote;
        // Any type other than "FB", including "WA" and "Other", adds the app title and the store
        // page address built from the package name.
        return quote + "\n\n" + context.getString(R.string.title) + "\n\n" + STORE_PAGE + context.getPackageName();
    }

    public CharSequence highlightText(String text, String part, int color) {
        SpannableString span = new SpannableString(text);
        // Finds each non-overlapping occurrence and resumes after the previous match, so "aaaa"
        // with "aa" colours 0..2 and 2..4. An empty part adds no span because the condition ends
        // the loop at once. Matching is case-sensitive.
        for (int i = text.indexOf(part); i >= 0 && !part.isEmpty(); i = text.indexOf(part, i + part.length()))
            span.setSpan(new ForegroundColorSpan(color), i, i + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /** Capitalises each word: "female 1 local" gives "Female 1 Local". */
    public String formatVoiceLabel(String label) {
        StringBuilder sb = new StringBuilder();
        // Splitting on runs of whitespace collapses repeated spaces to one. Letters after the
        // first keep their case, and toUpperCase uses the device default locale.
        for (String word : label.trim().split("\\s+")) {
            if (word.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
        }
        return sb.toString();
    }

    /** "3:" gives "3". */
    public String normalizeChapter(String chapter) {
        // Removes only one trailing colon; "3" stays "3".
        return chapter.endsWith(":") ? chapter.substring(0, chapter.length() - 1) : chapter;
    }

    /** Larger text for shorter verses. */
    public int getTextSize(int base, String text) {
        // Counts every character of the string as passed: with base 20, 150 characters give 26,
        // and exactly 300 gives 20.
        int length = text.length();
        if (length < 100)
            return base + 10;
        if (length < 200)
            return base + 6;
        if (length < 300)
            return base + 3;
        return base;
    }

    // ---- views

    /** duration "LONG" or "SHORT". */
    public void showSnackbar(Context context, View view, String message, String duration) {
        // Any value other than "LONG", including null, gives the short length.
        Snackbar.make(view, message, "LONG".equals(duration) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /** Fades the view's background colour; daily is the reader's Daily flag and changes nothing here. */
    public void animateBackground(Context context, final View view, int fromColor, int toColor, int duration, int daily) {
        // A missing view skips the animation instead of failing.
        if (view == null)
            return;
        // ArgbEvaluator blends each colour channel, so the background passes through intermediate
        // shades; every frame writes the blended colour to the view.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /** Lays colorMarkDim (clear by day, dark by night) over a marked row's background, so light text reads on it. */
    public void dimMark(View row, boolean marked) {
        int dim = ContextCompat.getColor(row.getContext(), R.color.colorMarkDim);
        // Tints the existing background drawable in place. Passing null for an unmarked row
        // removes an earlier tint, which matters when list rows are reused. The row must already
        // have a background, since getBackground is used directly.
        row.getBackground().setColorFilter(marked ? new PorterDuffColorFilter(dim, PorterDuff.Mode.SRC_ATOP) : null);
    }

    public void animateView(View view, int duration) {
        // Fades from invisible to fully opaque over duration milliseconds; the view's own alpha
        // property is left unchanged.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(duration);
        view.startAnimation(fadeIn);
    }

    /** The row at position: the visible child, or a fresh one from the adapter. */
    public View getViewByPosition(int position, ListView list) {
        // Rows on screen are existing children. Off-screen positions get a newly built view that
        // is not attached to the list, so changing it shows nothing. With first visible 10 and 5
        // children, position 12 gives child 2 and position 20 a fresh view.
        int first = list.getFirstVisiblePosition();
        if (position < first || position >= first + list.getChildCount())
            return list.getAdapter().getView(position, null, list);
        return list.getChildAt(position - first);
    }

    public void setupWindow(Context context, Window window) {
        TypedValue value = new TypedValue();
        // The status bar colour can be set only from Lollipop on, and only when the theme defines
        // colorPrimaryDark. Resolving with references followed puts the colour itself into
        // value.data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true)) {
            // setStatusBarColor takes effect only while the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(value.data);
        }
    }

    /** Keeps the screen on while reading. */
    public void setupScreen(Activity activity) {
        // The flag stays on this window until cleared or the window goes away.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ---- navigation and other apps

    /** Opens the reader at a verse. */
    public void openVerse(Context context, String bookName, int chapter, int bookId, int verse, int chapterCount, int daily) {
        Intent intent = new Intent(context, ReaderActivity.class)
                .putExtra("Book", bookId)
                .putExtra("Chap", chapter)
                .putExtra("Ver", verse)
                .putExtra("ChapQuant", chapterCount)
                .putExtra("BookName", bookName)
                .putExtra("Daily", daily);
        // daily is passed on unchanged as the "Daily" extra; bookId goes under "Book" and chapter
        // under "Chap".
        start(context, intent);
    }

    private void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity, such as a service or the
        // application, needs a new task, or startActivity throws.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The app's store page: the store app, else the web page. */
    public void rateApp(Context context) {
        try {
            // The market scheme needs the store app. When none is installed, start throws
            // ActivityNotFoundException and the web page opens instead.
            openUrl(context, "market://details?id=" + context.getPackageName());
        } catch (ActivityNotFoundException e) {
            openUrl(context, STORE_PAGE + context.getPackageName());
        }
    }

    /** key "str" (store) or "vid" (video). */
    public boolean isFeatureEnabled(Context context, String key) {
        // An empty resource hides the feature; featureUrl trims first, so whitespace alone also
        // counts as off.
        return !featureUrl(context, key).isEmpty();
    }

    public void openFeature(Context context, String key) {
        openUrl(context, featureUrl(context, key));
    }

    private String featureUrl(Context context, String key) {
        // Only "vid" picks the video address; every other key, not just "str", gets the store
        // address.
        return context.getString("vid".equals(key) ? R.string.video_url : R.string.store_url).trim();
    }

    public boolean isPackageInstalled(Context context, String pkg) {
        try {
            // Flags 0 asks for no extra details, because only the lookup's success matters.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsappInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isInstagramAvailable(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    public boolean isFacebookAvailable(Context context) {
        // Any one of the four packages counts as available.
        return isPackageInstalled(context, "com.facebook.katana") || isPackageInstalled(context, "com.facebook.orca")
                || isPackageInstalled(context, "com.facebook.lite") || isPackageInstalled(context, "com.facebook.android");
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false; isConnected also excludes a
        // network that is still connecting.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Music volume below a quarter of its maximum. */
    public boolean isVolumeLow(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Multiplying avoids integer division: volume 3 of 15 gives 12 < 15, so it is low; volume
        // 4 gives 16, so it is not.
        return am.getStreamVolume(AudioManager.STREAM_MUSIC) * 4 < am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    // ---- verse of the day, alarm, toolbar

    /**
     * The verse of the day as HomeActivity reads it: chapter count, text, book id, book name, verse,
     * chapter, verse, background id. Empty when there is none.
     */
    public ArrayList<String> getDailyVerse(Context context) {
        ArrayList<String> daily = new ArrayList<>();
        // The database is opened and closed within this call.
        BibleDatabase db = new BibleDatabase(context);
        db.open();
        ArrayList<String> v = db.getVerse(true);
        // A found verse yields five fields; anything less means no verse, and the empty list is
        // returned.
        if (v.size() > 4) {
            // Uses the field order of BibleDatabase.getVerse: 0 verse number, 1 book id (also used
            // for the chapter count), 2 chapter, 3 book name (passed through formatText), 4 text.
            daily.add(String.valueOf(db.getChapterCount(Integer.parseInt(v.get(1)))));
            daily.add(v.get(4));
            daily.add(v.get(1));
            daily.add(formatText(v.get(3), getTextFormat(context)));
            daily.add(v.get(0));
            daily.add(v.get(2));
            daily.add(v.get(0));
            // Each call moves the background rotation on, so two calls give different backgrounds.
            daily.add(String.valueOf(getBackgroundImage(context)));
        }
        db.close();
        return daily;
    }

    /** "H:mm". */
    public String getDefaultVerseTime() {
        // Hour and minute around a colon, the form setAlarm parses.
        return "8:00";
    }

    /**
     * Stores time ("H:m") under key in the default preferences and repeats the broadcast to the
     * receiver class named receiverName daily ("day") or weekly ("week"), or cancels it ("never").
     * type is the alarm's kind as callers pass it (1: verse of the day).
     */
    public void setAlarm(int id, String time, Context context, String repeat, String receiverName, int type, String key) {
        // The time is stored before anything else, so even "never" keeps the last chosen time.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, time).apply();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An explicit broadcast to a class in this package; receiverName must be a simple class
        // name.
        Intent intent = new Intent().setClassName(context, "selsatec.audio." + receiverName);
        // The id together with the receiver intent identifies the alarm. A later call with the
        // same id finds the same PendingIntent, so it replaces or cancels the earlier schedule.
        // FLAG_IMMUTABLE gives the mutability flag recent Android versions require.
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if ("never".equals(repeat)) {
            am.cancel(pending);
            return;
        }
        // time must hold whole numbers on both sides of a colon, or parseInt throws.
        String[] parts = time.split(":");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        at.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time already past today moves to tomorrow. At 9:30, "8:00" first fires tomorrow at
        // 8:00, while "10:15" fires today. A time equal to now also moves, so the alarm never
        // fires at once.
        if (at.getTimeInMillis() <= System.currentTimeMillis())
            at.add(Calendar.DAY_OF_YEAR, 1);
        // Any repeat other than "week" repeats daily.
        long interval = "week".equals(repeat) ? 7 * AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY;
        // RTC_WAKEUP wakes the device at wall-clock time. On newer Android versions setRepeating
        // is inexact, so delivery may drift within a window.
        am.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), interval, pending);
    }

    public boolean isToolbarEnabled(Context context) {
        // Read from the default preferences, unlike getPreferences, and off until the user enables
        // it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", false);
    }

    public void startToolbarService(Context context) {
        context.startService(new Intent(context, ToolbarService.class));
    }

    // ---- permissions

    public PermissionRequest buildPermissionRequest(Context context, Fragment host, int code, String permission) {
        // context is not used. The dialog texts and theme come from resources, and code comes back
        // with the host fragment's permission result.
        return new PermissionRequest.Builder(host, code, permission)
                .setRationale(R.string.no_permission)
                .setPositiveButtonText(R.string.exit_yes)
                .setNegativeButtonText(R.string.exit_no)
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    /** True when the app may draw over other apps; else opens that system setting and returns false. */
    public boolean checkOverlayPermission(Context context, Fragment host) {
        // Below Marshmallow, drawing over other apps needs no runtime grant, so true is returned
        // without a check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))
            return true;
        // Opens the setting on this app's own entry. This method returns false at once, so the
        // caller must check again when OVERLAY_REQUEST comes back.
        host.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), OVERLAY_REQUEST);
        return false;
    }

    // ---- verse image

    /** A background id, 1..4: the one after the last picked, so a reload always shows another. */
    public int getBackgroundImage(Context context) {
        // Cycles 1, 2, 3, 4, 1: a stored 0 (never set) gives 1 and a stored 4 gives 1. Saving the
        // new value lets the next call continue from it.
        int next = getPreferences(context).getInt("imgBg", 0) % 4 + 1;
        getPreferences(context).edit().putInt("imgBg", next).apply();
        return next;
    }

    public Drawable getBackgroundDrawable(Context context, int id) {
        int[] backgrounds = {R.drawable.verse_bg_1, R.drawable.verse_bg_2, R.drawable.verse_bg_3, R.drawable.verse_bg_4};
        // Ids 1 to 4 map to the four drawables; anything else, such as 0, falls back to the first.
        return ContextCompat.getDrawable(context, backgrounds[id >= 1 && id <= 4 ? id - 1 : 0]);
    }

    /** Draws the view; one never laid out is measured at 1080x1080 first. */
    public Bitmap getBitmapFromView(View view) {
        // A view that was never laid out has zero size, and createBitmap would reject it.
        // Measuring exactly 1080 on both axes gives a square image.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // ARGB_8888 uses 4 bytes per pixel, so a 1080x1080 image takes about 4.7 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves the bitmap as cache/images/fileKey.jpg and returns a content Uri other apps can read,
     * or null when it cannot be written. upload, reference, text, extra and share are not used.
     */
    public Uri saveImage(Context context, Bitmap bitmap, boolean upload, String reference, String text,
                         String fileKey, String extra, boolean share) {
        File dir = new File(context.getCacheDir(), "images");
        // Creates the folder on first use; when it already exists nothing changes.
        dir.mkdirs();
        // A repeated fileKey overwrites the earlier image.
        File file = new File(dir, fileKey + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100; JPEG keeps no transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the file's folder.
        return FileProvider.getUriForFile(context, "selsatec.audio.fileprovider", file);
    }

    // ---- home screen shortcut

    public boolean canInstallShortcut(Context context) {
        // True when the launcher accepts pin requests.
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /** Raise to offer the shortcut again to users holding an older one. */
    public int getShortcutVersion(Context context) {
        return 1;
    }

    public void installShortcut(Context context, AnalyticsTracker tracker) {
        // The fixed id "home" makes repeated requests refer to the same shortcut.
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, "home")
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_notification))
                .setIntent(new Intent(context, HomeActivity.class).setAction(Intent.ACTION_MAIN))
                .build();
        // The null callback means no notice of the outcome; the launcher may still ask the user,
        // so the shortcut may never appear.
        ShortcutManagerCompat.requestPinShortcut(context, info, null);
        // The version is stored under "ShorcutInstalled" right after the request, whatever the
        // user answers; comparing it with getShortcutVersion shows whether the offer is current.
        getPreferences(context).edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
        tracker.logEvent(context, "Shortcut", "Install", "Home");
    }

    // ---- ads

    public boolean isAdsEnabled(Context context) {
        // A stored "ads" value overrides the resource default, and only 1 turns ads on; no network
        // turns them off regardless. The resource must hold a number, or parseInt throws.
        return getPreferences(context).getInt("ads", Integer.parseInt(context.getString(R.string.ads))) == 1
                && isNetworkAvailable(context);
    }

    public int getAdType(Context context) {
        // Same pattern: a stored "adType" wins over the numeric resource default.
        return getPreferences(context).getInt("adType", Integer.parseInt(context.getString(R.string.ad_type)));
    }

    public int getNativeAdSetting(Context context) {
        return getPreferences(context).getInt("admobNative", Integer.parseInt(context.getString(R.string.admob_native_mode)));
    }

    /** Fetches the exit ad page; the request is tagged with the context so the caller can cancel it. */
    public RequestQueue loadInterstitial(Context context) {
        // Each call creates a new queue and returns it, so the caller can cancel the request with
        // cancelAll(context).
        RequestQueue queue = Volley.newRequestQueue(context);
        // The address is server_url + "a/" + package name + ".exit.html", so server_url must end
        // with a slash.
        StringRequest request = new StringRequest(Request.Method.GET,
                context.getString(R.string.server_url) + "a/" + context.getPackageName() + ".exit.html",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers responses on the main thread. Storing the page in the
                        // singleton lets any later showExitAd in the process use it.
                        exitAdHtml = response;
                    }
                }, null);
        request.setTag(context);
        queue.add(request);
        return queue;
    }

    /** Shows the exit ad when it arrived, then exits; exits at once otherwise. context is the Activity. */
    public void showExitAd(int exitCount, Context context) {
        // context must be an Activity, or the cast throws ClassCastException.
        final Activity activity = (Activity) context;
        // Logs whether the ad was shown, with exitCount as the label.
        AnalyticsTracker.INSTANCE.logEvent(context, "Exit ad", exitAdHtml != null ? "Shown" : "Not loaded", String.valueOf(exitCount));
        if (exitAdHtml == null) {
            exit(activity);
            return;
        }
        WebView web = new WebView(activity);
        // Using server_url as the base URL makes relative links and images in the page resolve
        // against that server.
        web.loadDataWithBaseURL(context.getString(R.string.server_url), exitAdHtml, "text/html", "utf-8", null);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(web);
        // Any dismissal, including back, leads to exit, so the ad never stops the app from
        // closing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                exit(activity);
            }
        });
        dialog.show();
    }

    private void exit(Activity activity) {
        // Writes appOpen false before finishing, so screens that check shouldFinish later also
        // close. finishAffinity finishes this activity and those below it in the task.
        setAppOpen(activity.getApplicationContext(), false);
        activity.finishAffinity();
    }

    /** Offers the app's store page. */
    public void showPromotion(final AnalyticsTracker tracker, final Context context, Activity activity) {
        tracker.logEvent(context, "Promotion", "Dialog", "Shown");
        // The dialog is built on activity because a dialog needs an Activity window; context is
        // used only for logging and opening the store.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.promo_title)
                .setMessage(R.string.promo_body)
                .setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click is logged before the store opens, so it counts even when no
                        // store app or browser can take it.
                        tracker.logEvent(context, "Promotion", "Dialog", "Clicked");
                        rateApp(context);
                    }
                })
                .setNegativeButton(R.string.exit_no, null)
                .show();
    }

    public void trackLaunch(Context context, AnalyticsTracker tracker, String source) {
        tracker.logEvent(context, "Launch", "Source", source);
    }

    // ---- app state

    public void setAppOpen(Context context, boolean open) {
        // apply writes to disk in the background, but reads in this process see the value at once.
        getPreferences(context).edit().putBoolean("appOpen", open).apply();
    }

    /** True once the app has been exited (setAppOpen false). */
    public boolean shouldFinish(Activity activity) {
        // The default is true, so before any exit this returns false and nothing finishes.
        return !getPreferences(activity).getBoolean("appOpen", true);
    }

    public void setActivityActive(boolean active, Activity activity) {
        getPreferences(activity).edit().putBoolean("activityActive", active).apply();
    }
}
