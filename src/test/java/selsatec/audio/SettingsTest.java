/*
 * Opens SettingsActivity through a controller kept in a field, clicks or sets its preferences by
 * key, and checks the effects through Robolectric shadows: scheduled alarms, posted notifications,
 * started activities and services, and permission requests. open() must run before fragment() or
 * click(), and close() tears the controller down after each test. The last two tests skip the
 * screen and drive VesselsAnswered and ToolbarService directly, checking the notifications they
 * post and the intents those notifications carry.
 */
package selsatec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/** The settings screen, the daily verse alarm and its notification, and the toolbar notification. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that fragment() can re-read the current activity and close() can tear it down; it
     * stays null when a test never opens the screen.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    private SettingsFragment open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return fragment();
    }

    /**
     * Looks the fragment up again from the controller's activity instead of reusing an earlier
     * reference, so callers act on the fragment that is attached now.
     */
    private SettingsFragment fragment() {
        activity = controller.get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Pausing, stopping and destroying the activity after each test ends its lifecycle before the
     * next test builds its own.
     */
    @After
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T click(SettingsFragment fragment, String key) {
        T pref = (T) fragment.findPreference(key);
        pref.performClick();
        idle();
        return pref;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void screenShowsThePreferences() throws Exception {
        assertTrue(open() instanceof SettingsFragment);
        // The screen counts as shown when the texts gathered while waiting for the daily-verses
        // title also include the location title.
        assertTrue(StartTest.waitForTexts(activity, app.getString(R.string.pref_daily_verses)).contains(app.getString(R.string.location_title)));
    }

    @Test
    public void audioListsFillFromTheEngine() {
        // Only French is made available and two voices are registered before the screen opens. The
        // lists built on init then hold French but not German, and the voice list holds just the
        // en_US voice even though a French one was added.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg-local", Locale.US, 400, 200, false, Collections.<String>emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-abc-local", Locale.FRANCE, 400, 200, false, Collections.<String>emptySet()));
        SettingsFragment fragment = open();
        // Calls the engine's init listener by hand with SUCCESS; the lists are only checked after
        // this callback.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        ListPreference lang = fragment.findPreference("pref_audio_lang");
        int french = Arrays.asList(lang.getEntryValues()).indexOf("fr");
        assertEquals("French", lang.getEntries()[french].toString());
        assertFalse(Arrays.asList(lang.getEntryValues()).contains("de"));
        ListPreference voices = fragment.findPreference("pref_audio_voices");
        assertEquals(Arrays.asList("en_US (Sfg Local)"), Arrays.asList(voices.getEntries()));
        // The entry value begins with the voice's name, locale, quality, latency and network flag
        // joined by semicolons, matching the Voice arguments above: 400, 200, false.
        assertTrue(voices.getEntryValues()[0].toString().startsWith("en-us-x-sfg-local;en_US;400;200;false"));
    }

    /** An engine that failed to start, as on a device: it lists no voices. */
    @Implements(TextToSpeech.class)
    public static class FailedEngine extends ShadowTextToSpeech {
        /**
         * A null voice set together with an ERROR init must leave pref_audio_voices hidden.
         */
        @Implementation
        protected Set<Voice> getVoices() {
            return null;
        }
    }

    @Test
    @Config(shadows = FailedEngine.class)
    public void aFailedEngineHidesTheVoiceList() {
        SettingsFragment fragment = open();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(fragment.findPreference("pref_audio_voices").isVisible());
    }

    @Test
    public void dailyVersesScheduleWeeklyDailyOrNever() {
        ListPreference daily = open().findPreference("pref_daily_verses");
        // Value 1 schedules an alarm repeating every 7 days at hour 8, value 0 one repeating every
        // day, and value 2 leaves no alarm scheduled.
        daily.setValue("1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(8, at(alarm).get(Calendar.HOUR_OF_DAY));
        daily.setValue("0");
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().getNextScheduledAlarm().getIntervalMs());
        daily.setValue("2");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * Turns an alarm's trigger time into a Calendar in the default time zone so its hour and
     * minute can be checked.
     */
    private static Calendar at(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        return at;
    }

    @Test
    public void timePickerSchedulesAtThePickedTime() {
        click(open(), "btnDateFilter");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picking 21:45 must schedule the alarm for that time and save verTime as the string
        // 21:45.
        picker.updateTime(21, 45);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();

        Calendar at = at(alarms().getNextScheduledAlarm());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        assertEquals("21:45", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", ""));
    }

    @Test
    public void customTimeDialogOfApi23KeepsNoonAsTwelvePm() {
        // commit() writes synchronously, so 12:30 is stored before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "12:30").commit();
        SettingsFragment fragment = open();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 23 (M) only around the click that opens the time dialog, and
        // restored in finally so other code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            click(fragment, "btnDateFilter");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 12:30 must show as hour 12 with PM, and saving must keep hour 12 and store 12:30
        // unchanged.
        assertEquals("12", ((Spinner) dialog.findViewById(R.id.hourSpinner)).getSelectedItem());
        assertEquals("PM", ((Spinner) dialog.findViewById(R.id.timeSpinner)).getSelectedItem());
        dialog.findViewById(R.id.promptSave).performClick();
        assertEquals(12, at(alarms().getNextScheduledAlarm()).get(Calendar.HOUR_OF_DAY));
        assertEquals("12:30", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", ""));
    }

    @Test
    public void permissionSwitchesRequestAndResetOnDenial() {
        SettingsFragment fragment = open();
        String[] keys = {"pref_perm_location", "pref_perm_state"};
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        // The location and phone-state switches must request with codes 25 and 35, the same codes
        // the intro checks.
        int[] codes = {25, 35};
        for (int i = 0; i < 2; i++) {
            TwoStatePreference pref = click(fragment, keys[i]);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(codes[i], request.requestCode & 0xffff);
            assertEquals(permissions[i], request.requestedPermissions[0]);
            // The permission request goes out as an activity-for-result intent. Replying to it
            // with a denied result for the requested names plays the user's refusal, after which
            // both the switch and its stored value must be false.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
            idle();
            assertFalse(pref.isChecked());
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(keys[i], true));
        }
    }

    @Test
    public void overlaySwitchOpensTheSystemSettingAndResetsWithoutGrant() {
        TwoStatePreference overlay = click(open(), "pref_perm_overlay");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:selsatec.audio", intent.getDataString());
        // Result code 0 with no data, as when leaving the system screen without granting, must
        // uncheck the switch.
        shadowOf(activity).receiveResult(intent, 0, null);
        idle();
        assertFalse(overlay.isChecked());
    }

    @Test
    public void autostartOpensTheVendorScreenThatResolves() {
        // The autostart switch is shown only because this component now resolves; clicking it
        // starts that component and stores chinesePermission as 1.
        Intent vendor = AppHelper.INSTANCE.autostartIntents[2];
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor.getComponent());
        SettingsFragment fragment = open();
        assertTrue(fragment.findPreference("pref_perm_autostart").isVisible());
        click(fragment, "pref_perm_autostart");
        assertEquals(vendor.getComponent(), nextStarted().getComponent());
        assertEquals(1, AppHelper.INSTANCE.getPreferences(app).getInt("chinesePermission", 0));
    }

    @Test
    public void toolbarSwitchStartsAndStopsTheService() {
        SettingsFragment fragment = open();
        ShadowApplication shadowApp = shadowOf(app);
        click(fragment, "pref_toolbar");
        // Each click on pref_toolbar starts or stops ToolbarService alternately, as recorded by
        // the shadow application.
        assertEquals(ToolbarService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        click(fragment, "pref_toolbar");
        assertEquals(ToolbarService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callerSwitchShowsOrHidesStateAndOverlay() {
        SettingsFragment fragment = open();
        // The first click hides the phone-state and overlay switches, and the second shows them
        // again.
        click(fragment, "pref_caller");
        assertFalse(fragment.findPreference("pref_perm_state").isVisible());
        assertFalse(fragment.findPreference("pref_perm_overlay").isVisible());
        click(fragment, "pref_caller");
        assertTrue(fragment.findPreference("pref_perm_state").isVisible());
        assertTrue(fragment.findPreference("pref_perm_overlay").isVisible());
    }

    @Test
    public void nightModeFlipsModType() {
        // Each click flips modType in AppHelper's preferences between MODE_NIGHT_YES and
        // MODE_NIGHT_NO.
        click(open(), "pref_night_mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppHelper.INSTANCE.getPreferences(app).getInt("modType", 0));
        // fragment() is called again so the second click reaches the fragment of the controller's
        // current activity after the night-mode change.
        click(fragment(), "pref_night_mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppHelper.INSTANCE.getPreferences(app).getInt("modType", 0));
    }

    @Test
    public void subscribeOpensThePurchaseScreen() {
        click(open(), "pref_subscribe");
        assertEquals(RemoveAdsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void alarmPostsTheVerseOfTheDayThatOpensTheReader() throws Exception {
        ListPreference daily = open().findPreference("pref_daily_verses");
        daily.setValue("1");
        // The alarm's PendingIntent targets VesselsAnswered; calling onReceive directly with its
        // intent plays the alarm firing.
        Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(VesselsAnswered.class.getName(), fired.getComponent().getClassName());
        new VesselsAnswered().onReceive(app, fired);

        Notification n = notifications().getNotification(3010);
        BibleDatabase db = new BibleDatabase(app);
        db.open();
        // The test relies on getVerse(true) returning the same verse the receiver posted. As the
        // checks below pair them, index 4 holds the text, 0 the verse, 1 the book and 2 the
        // chapter.
        ArrayList<String> verse = db.getVerse(true);
        db.close();
        assertEquals(verse.get(4), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent reader = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(Integer.parseInt(verse.get(0)), reader.getIntExtra("Ver", 0));
        assertEquals(Integer.parseInt(verse.get(2)), reader.getIntExtra("Chap", 0));
        assertEquals(Integer.parseInt(verse.get(1)), reader.getIntExtra("Book", 0));
        // The reader intent from the notification must carry Daily 1, where readerIntent in the
        // services tests uses 0.
        assertEquals(1, reader.getIntExtra("Daily", 0));
    }

    @Test
    public void toolbarNotificationShortcutsOpenHome() {
        // With pref_toolbar unset the service posts nothing; once it is committed as true, the
        // service must post an ongoing notification.
        Robolectric.buildService(ToolbarService.class).create().startCommand(0, 1);
        assertTrue(notifications().getAllNotifications().isEmpty());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_toolbar", true).commit();
        Robolectric.buildService(ToolbarService.class).create().startCommand(0, 1);
        Notification n = notifications().getNotification(ToolbarService.NOTIFICATION_ID);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        String[] shortcuts = {"Favorites", "Notes", "Daily", "Random", "Settings"};
        assertEquals(5, n.actions.length);
        // Each of the five action intents is fed back to the service as a new start command. Each
        // must store its shortcut name under ExtraData and start HomeActivity, in the order
        // Favorites, Notes, Daily, Random, Settings.
        for (int i = 0; i < 5; i++) {
            Intent fired = shadowOf(n.actions[i].actionIntent).getSavedIntent();
            Robolectric.buildService(ToolbarService.class, fired).create().startCommand(0, 2);
            assertEquals(shortcuts[i], AppHelper.INSTANCE.getPreferences(app).getString("ExtraData", ""));
            assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
