/*
 * Builds a settings screen from one of two preference XML trees chosen by API level, then hides
 * the permission, caller, toolbar and autostart entries according to stored integer flags and the
 * device. Creating the TextToSpeech engine in onCreatePreferences leads to onInit, which fills the
 * audio language and voice lists from what the engine reports. Preference changes arrive in
 * onSharedPreferenceChanged: permission switches start EasyPermissions requests, whose callbacks
 * reset the switch and stored value on denial, and daily verse choices and picked times go to
 * AppHelper.setAlarm. The engine is stopped and shut down at pause, view destruction, destroy and
 * detach, and the context is cleared on detach.
 */
package selsatec.audio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

    /**
     * Captured in onAttach; used as the screen for the analytics screen view and as the source of
     * the subscribe intent.
     */
    private Activity activity;
    /**
     * Looked up in onCreatePreferences; the two audio lists get their entries only later, when
     * populateLanguageLists runs from onInit.
     */
    private ListPreference audioLangPref, audioVoicesPref, dailyVersesPref;
    /**
     * Switches for runtime permissions; statePref and overlayPref are also shown or hidden by the
     * caller preference.
     */
    private SwitchPreference locationPref, statePref, overlayPref;
    private final AppHelper verseHelper = AppHelper.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    /**
     * Created in onCreatePreferences and shut down in several lifecycle methods, each of which
     * checks only for null before calling stop and shutdown.
     */
    private TextToSpeech tts;
    /**
     * Set in onAttach, replaced by the application context in onCreatePreferences when still null,
     * and cleared in onDetach.
     */
    private Context context;
    /**
     * Default shared preferences that back the preference widgets; read for the chosen language
     * and written when a permission is denied.
     */
    private SharedPreferences prefs;
    /**
     * Stored alarm time in "hour:minute" form read from "verTime"; a value of "0:00" is replaced
     * by the helper's default before parsing.
     */
    private String verseTime;
    /**
     * Becomes true once any autostart intent resolves to an activity, which decides whether the
     * autostart switch is shown.
     */
    private boolean autostartFound = false;
    /**
     * Mirrors the stored "modType" value and is flipped on each change of the night mode
     * preference, so it must stay in step with that switch.
     */
    int nightModeType;

    /**
     * True only on API 21 and 22; showTimePicker combines it with an API 23 check to pick the
     * spinner dialog.
     */
    private static boolean isLollipop() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Both bounds are inclusive, so isSdkInRange(21, 22) accepts 21 and 22 only.
     */
    private static boolean isSdkInRange(int minRange, int maxRange) {
        int sdkInt = Build.VERSION.SDK_INT;
        return sdkInt >= minRange && sdkInt <= maxRange;
    }

    /**
     * Fills the language list from the locales the engine reports and the voice list from engine
     * voices matching the chosen language; when getVoices cannot be used the voice preference is
     * hidden instead.
     */
    private void populateLanguageLists() {
        List<ListEntry> languageList = new ArrayList<>();

        for (Locale locale : Locale.getAvailableLocales()) {
            // A locale is kept only when the engine returns exactly LANG_AVAILABLE; other results
            // such as LANG_COUNTRY_AVAILABLE do not pass this test.
            if (tts != null && tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
                // Upper-cases only the first character of the display name, e.g. "français
                // (France)" becomes "Français (France)".
                String language = locale.getDisplayName().substring(0, 1).toUpperCase() + locale.getDisplayName().substring(1);
                // The stored value is the locale's toString form, e.g. "en_US", which the voice
                // filter later cuts at the underscore.
                languageList.add(new ListEntry("" + locale, language));
            }
        }

        Collections.sort(languageList, ListEntry.BY_LABEL);

        int i = 0;

        CharSequence[] labels = new CharSequence[languageList.size()];
        CharSequence[] values = new CharSequence[languageList.size()];

        for (ListEntry entry : languageList) {
            labels[i] = entry.label;
            values[i] = entry.value;
            ++i;
        }

        // With no usable locale the XML entries and the enabled state are left untouched.
        if (i > 0) {
            audioLangPref.setEntries(labels);
            audioLangPref.setEntryValues(values);
            audioLangPref.setEnabled(true);
        }

        // Only a missing key gets the resource default; any stored language, even one no longer
        // offered, is kept.
        String settingLang = prefs.getString("pref_audio_lang", null);

        if (settingLang == null)
            audioLangPref.setValue(getString(R.string.tts_lang));

        // getVoices() exists only from API 21, so older devices, or a missing or failed engine
        // (getVoices() null), skip the voice list entirely.
        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tts.getVoices() != null) {
            Set<Voice> voices;
            List<ListEntry> voiceList = new ArrayList<>();
            voices = tts.getVoices();

            for (Voice voice : voices) {
                // The language is read again for each voice, and only the part before "_" is
                // compared, so a setting of "en_US" keeps voices whose locale starts with "en",
                // such as "en_GB".
                settingLang = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", getString(R.string.tts_lang));
                if (settingLang.contains("_")) {
                    final String[] temp = settingLang.split("_");
                    settingLang = temp[0];
                }

                if (voice.getLocale().toString().startsWith(settingLang)) {
                    // The entry value packs name, locale, quality, latency, network need and
                    // features joined by ";", while the label is the bare voice name that gets
                    // rewritten below.
                    String name = voice.getName() + ";" + voice.getLocale()
                            + ";" + voice.getQuality()
                            + ";" + voice.getLatency()
                            + ";" + voice.isNetworkConnectionRequired()
                            + ";" + voice.getFeatures();
                    voiceList.add(new ListEntry(name, voice.getName()));
                }
            }

            // Sorting uses the raw voice names, before they are turned into display labels.
            Collections.sort(voiceList, ListEntry.BY_LABEL);

            i = 0;

            CharSequence[] voiceLabels = new CharSequence[voiceList.size()];
            CharSequence[] voiceValues = new CharSequence[voiceList.size()];

            // Turn engine voice names into readable labels
            for (ListEntry entry : voiceList) {
                // The three rewrites run in order on the same string; a later one applies only if
                // the earlier output still contains its marker.
                String av_item = entry.label;

                // Example: "en-us-x-sfg#male_1-local" splits into "en-us-x-sfg" and
                // "male_1-local", giving "en_US (" plus formatVoiceLabel("male 1 local") plus ")".
                if (av_item.contains("#")) {
                    String[] hashParts = av_item.split("#");
                    String voice_locale = hashParts[1].replace("_", " ").replace("-", " ");
                    String[] localeParts = hashParts[0].split("-");
                    av_item = localeParts[0] + "_" + localeParts[1].toUpperCase() + " (" + verseHelper.formatVoiceLabel(voice_locale) + ")";
                }

                // Example: "en-us-x-sfg-local" splits at "-x-" into "en-us" and "sfg-local",
                // giving "en_US (" plus formatVoiceLabel("sfg local") plus ")".
                if (av_item.contains("-x-")) {
                    String[] variantParts = av_item.split("-x-");
                    String[] localeParts = variantParts[0].split("-");
                    String voice_locale = variantParts[1].replace("-", " ");
                    av_item = localeParts[0] + "_" + localeParts[1].toUpperCase() + " (" + verseHelper.formatVoiceLabel(voice_locale) + ")";
                }

                // Example: "en-US-language" has three parts and becomes "en_US (" plus
                // formatVoiceLabel("language") plus ")"; labels with other part counts are left as
                // they are.
                if (av_item.contains("-")) {
                    String[] dashParts = av_item.split("-");

                    if (dashParts.length == 2)
                        av_item = dashParts[0] + " (" + verseHelper.formatVoiceLabel(dashParts[1]) + ")";
                    else if (dashParts.length == 3)
                        av_item = dashParts[0] + "_" + dashParts[1] + " (" + verseHelper.formatVoiceLabel(dashParts[2]) + ")";
                }

                voiceLabels[i] = av_item;
                // The value keeps the packed voice string, so only the visible label changes.
                voiceValues[i] = entry.value;
                ++i;
            }

            // As with languages, an empty voice list leaves the XML entries and the enabled state
            // untouched.
            if (i > 0) {
                audioVoicesPref.setEntries(voiceLabels);
                audioVoicesPref.setEntryValues(voiceValues);
                audioVoicesPref.setEnabled(true);
            }
        } else
            audioVoicesPref.setVisible(false);
    }

    /**
     * Uses the platform TimePickerDialog everywhere except API 21 to 23, where a custom dialog
     * with hour, minute and AM/PM spinners is built instead; the platform dialog reports back
     * through onTimeSet.
     */
    private void showTimePicker() {
        this.verseTime = PreferenceManager.getDefaultSharedPreferences(this.context).getString("verTime", verseHelper.getDefaultVerseTime());

        // A stored "0:00" cannot be shown as is; it falls back to the default time.
        if (this.verseTime.equals("0:00"))
            this.verseTime = verseHelper.getDefaultVerseTime();

        final String[] timeParts = this.verseTime.split(":");
        final int hour = Integer.parseInt(timeParts[0]);
        final int min = Integer.parseInt(timeParts[1]);

        if (!isLollipop() && Build.VERSION.SDK_INT != Build.VERSION_CODES.M)
            new TimePickerDialog(getActivity(), 0, this, hour, min, true).show();
        else {
            int hour12hrs;
            final String timeOfDay;

            // Example: 15 becomes 3 PM, 12 stays 12 PM, and hour 0 stays 0 AM, which the "00"
            // spinner entry covers.
            if (hour > 12) {
                hour12hrs = hour - 12;
                timeOfDay = "PM";
            } else {
                hour12hrs = hour;
                timeOfDay = hour == 12 ? "PM" : "AM";
            }

            String strMin = String.valueOf(min);
            String strHour = String.valueOf(hour12hrs);

            // Padding matches the spinner items, e.g. hour 3 becomes "03" and minute 5 becomes
            // "05", so getPosition below finds them in the adapters.
            if (hour12hrs < 10)
                strHour = "0" + hour12hrs;

            if (min < 10)
                strMin = "0" + min;

            final ArrayList<String> hourItems = new ArrayList<>();
            // Thirteen entries from "00" to "12", so both hour 0 and hour 12 can be selected.
            for (int i = 0; i <= 12; i++) {
                String s = Integer.toString(i);

                if (i < 10)
                    s = "0" + s;

                hourItems.add(s);
            }
            final ArrayAdapter<String> hours = new ArrayAdapter<>(this.context, R.layout.item_spinner, hourItems);

            final ArrayList<String> minuteItems = new ArrayList<>();
            // Sixty entries from "00" to "59", zero-padded like the minute string built above.
            for (int j = 0; j <= 59; j++) {
                String s = Integer.toString(j);

                if (j < 10)
                    s = "0" + s;

                minuteItems.add(s);
            }
            final ArrayAdapter<String> minutes = new ArrayAdapter<>(this.context, R.layout.item_spinner, minuteItems);

            final ArrayList<String> amPmItems = new ArrayList<>();
            amPmItems.add("AM");
            amPmItems.add("PM");
            final ArrayAdapter<String> aMPm = new ArrayAdapter<>(this.context, R.layout.item_spinner, amPmItems);

            final Dialog dialog = new Dialog(this.context, R.style.popupRationaleStyle);
            dialog.setCancelable(true);

            final LayoutInflater inflater = LayoutInflater.from(this.context);
            // Inflated with no parent; the window size is set after setContentView instead.
            final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_time_picker, null);

            Spinner changeHour = layout.findViewById(R.id.hourSpinner);
            changeHour.setAdapter(hours);

            Spinner changeMinute = layout.findViewById(R.id.minuteSpinner);
            changeMinute.setAdapter(minutes);

            Spinner changeAMPM = layout.findViewById(R.id.timeSpinner);
            changeAMPM.setAdapter(aMPm);

            // Aliases that the save listener reads when the button is pressed.
            final Spinner finalHours = changeHour;
            final Spinner finalMins = changeMinute;
            final Spinner finalAMPM = changeAMPM;

            changeHour.setSelection(hours.getPosition(strHour));
            changeMinute.setSelection(minutes.getPosition(strMin));
            changeAMPM.setSelection(aMPm.getPosition(timeOfDay));

            Button cancelBtn = layout.findViewById(R.id.promptCancel);

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button saveBtn = layout.findViewById(R.id.promptSave);

            saveBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Converts back to 24-hour form, e.g. "03" with PM gives 15 and "12" with PM
                    // stays 12; the minute keeps its padding, e.g. "15:05".
                    int newHour = Integer.parseInt(finalHours.getSelectedItem().toString());
                    final String newTimeOfDay = finalAMPM.getSelectedItem().toString();
                    if (newTimeOfDay.equals("PM") && newHour < 12)
                        newHour = newHour + 12;

                    // Only "0" (daily) and "1" (weekly) set an alarm; any other value just closes
                    // the dialog, and the minute passed is the padded spinner text, e.g. "15:05".
                    if (dailyVersesPref.getValue().equals("0"))
                        verseHelper.setAlarm(1, newHour + ":" + finalMins.getSelectedItem().toString(), context, "day", "VesselsAnswered", 1, "verTime");
                    else if (dailyVersesPref.getValue().equals("1"))
                        verseHelper.setAlarm(1, newHour + ":" + finalMins.getSelectedItem().toString(), context, "week", "VesselsAnswered", 1, "verTime");
                    dialog.dismiss();
                }
            });

            dialog.setContentView(layout);
            // The window is widened to the full screen width with height fitting the content.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so changes are only handled while both calls are
        // balanced.
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // The engine is also shut down here, and it is created only in onCreatePreferences.
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers on the preference manager's store; onCreatePreferences also registers on the
        // default store.
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Chooses pref for API 21 and up and pref_low below it; the low tree's preferences are cast to
     * CheckBoxPreference in the else branch below.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.addPreferencesFromResource(R.xml.pref);
        else
            this.addPreferencesFromResource(R.xml.pref_low);

        // Falls back to the application context when onAttach has not set one or onDetach has cleared
        // it.
        if (this.context == null)
            this.context = BibleApplication.getAppContext();

        // Integer flags come from the store returned by AppHelper; each default is a string
        // resource parsed as an int.
        SharedPreferences sp = verseHelper.getPreferences(context);

        nightModeType = sp.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // A value of 0 hides the caller, phone state and overlay preferences in both branches
        // below.
        int dialogNeverDisplay = sp.getInt("state", Integer.parseInt(this.context.getString(R.string.state)));

        // A value of 0 hides the location switch on API 23 and up.
        int find = sp.getInt("find", Integer.parseInt(this.context.getString(R.string.find)));

        this.locationPref = findPreference("pref_perm_location");
        this.statePref = findPreference("pref_perm_state");
        this.overlayPref = findPreference("pref_perm_overlay");

        final Preference autoStartPref = (SwitchPreference) findPreference("pref_perm_autostart");

        this.dailyVersesPref = findPreference("pref_daily_verses");
        this.audioLangPref = findPreference("pref_audio_lang");
        this.audioVoicesPref = findPreference("pref_audio_voices");
        final TwoStatePreference nightModePref;

        // Both branches apply the same visibility and night mode rules and differ only in the
        // preference types they cast to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final SwitchPreference toolbarNotificationPref = findPreference("pref_toolbar");
            final SwitchPreference callerPref = findPreference("pref_caller");
            nightModePref = (SwitchPreference) findPreference("pref_night_mode");

            if (toolbarNotificationPref != null) {
                // A toolbar flag of 0 hides the toolbar notification preference.
                if (sp.getInt("toolbar", Integer.parseInt(this.context.getString(R.string.toolbar_notification))) == 0)
                    toolbarNotificationPref.setVisible(false);
            }

            if (dialogNeverDisplay == 0) {
                if (callerPref != null)
                    callerPref.setVisible(false);

                if (this.statePref != null)
                    this.statePref.setVisible(false);

                if (this.overlayPref != null)
                    this.overlayPref.setVisible(false);
            }

            // The switch is checked only when the stored mode is MODE_NIGHT_YES; otherwise its
            // persisted state is left alone.
            if (nightModeType == AppCompatDelegate.MODE_NIGHT_YES) {
                if (nightModePref != null)
                    nightModePref.setChecked(true);
            }

        } else {
            final Preference toolbarNotificationPref = (CheckBoxPreference) findPreference("pref_toolbar");
            final Preference callerPref = (CheckBoxPreference) findPreference("pref_caller");
            nightModePref = (CheckBoxPreference) findPreference("pref_night_mode");

            if (toolbarNotificationPref != null) {
                if (sp.getInt("toolbar", Integer.parseInt(this.context.getString(R.string.toolbar_notification))) == 0)
                    toolbarNotificationPref.setVisible(false);
            }

            if (dialogNeverDisplay == 0) {
                if (callerPref != null)
                    callerPref.setVisible(false);

                if (this.statePref != null)
                    this.statePref.setVisible(false);

                if (this.overlayPref != null)
                    this.overlayPref.setVisible(false);
            }

            if (nightModeType == AppCompatDelegate.MODE_NIGHT_YES) {
                if (nightModePref != null)
                    nightModePref.setChecked(true);
            }
        }

        // Runtime permissions start at API 23, so below it the permission switches and their
        // category are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (this.locationPref != null)
                this.locationPref.setVisible(false);

            if (this.statePref != null)
                this.statePref.setVisible(false);

            if (this.overlayPref != null)
                this.overlayPref.setVisible(false);

            if (autoStartPref != null)
                autoStartPref.setVisible(false);

            final PreferenceCategory appPermissionPref = findPreference("pref_permissions");

            if (appPermissionPref != null)
                appPermissionPref.setVisible(false);
        } else {
            if (find == 0)
                this.locationPref.setVisible(false);
        }

        // Stops at the first intent that resolves to an activity; the result is used just below.
        for (final Intent intent : verseHelper.autostartIntents) {
            final ResolveInfo resolveInfo = this.context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resolveInfo != null) {
                autostartFound = true;
                break;
            }
        }

        // This runs after the API check above, so on a device below API 23 a resolvable intent
        // makes the autostart switch visible again.
        if (autoStartPref != null) {
            if (autostartFound)
                autoStartPref.setVisible(true);
            else
                autoStartPref.setVisible(false);
        }

        final NotificationManager notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels the notification with this id each time the screen is built.
        if (notificationManager != null)
            notificationManager.cancel(3010);

        // The engine reports back through onInit, which then fills the audio lists.
        this.tts = new TextToSpeech(BibleApplication.getAppContext(), this, "com.google.android.tts");

        this.analytics.logScreenView(this.activity, "Settings");

        // This registration adds to the one in onResume; onPause unregisters only from the
        // preference manager's store.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.context)
                .registerOnSharedPreferenceChangeListener(this);

        final Preference customPref = findPreference("btnDateFilter");

        if (customPref != null) {
            customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTimePicker();
                    // Returning false leaves the click unconsumed, so default handling still runs
                    // after the picker opens.
                    return false;
                }
            });
        }

        final Preference subscribePref = findPreference("pref_subscribe");

        if (subscribePref != null) {
            subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    analytics.logEvent(context, "Preferences", "Button", "Subscribe");

                    final Intent intent = new Intent(activity, RemoveAdsActivity.class);
                    startActivity(intent);

                    // Returning true marks the click as handled after starting the subscription
                    // screen.
                    return true;
                }
            });
        }
    }

    /**
     * Codes 25 and 35 are the ones passed to buildPermissionRequest for location and phone state;
     * any code, known or not, ends with the toast.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        switch (requestCode) {
            case 25:
                analytics.logEvent(this.context, "Permission", "Location", "Denied");
                // Writing false fires onSharedPreferenceChanged while the listener is registered,
                // which takes its off branch and shows the revoke toast as well.
                prefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPref.setChecked(false);
                break;
            case 35:
                analytics.logEvent(this.context, "Permission", "State", "Denied");
                prefs.edit().putBoolean("pref_perm_state", false).apply();
                statePref.setChecked(false);
                break;
        }
        Toast.makeText(this.context, this.getResources().getText(R.string.no_permission_alert) + "", Toast.LENGTH_LONG).show();
    }

    /**
     * The overlay check runs for any request code, so any activity result on API 23 and up while
     * overlays are not allowed resets the overlay switch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this.context.getApplicationContext())) {
                prefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPref.setChecked(false);
                Toast.makeText(this.context, this.getResources().getText(R.string.no_permission_alert) + "", Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant only logs; the switch keeps the checked state the user gave it.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        //noinspection SwitchIntDef
        switch (requestCode) {
            case 25:
                analytics.logEvent(this.context, "Permission", "Location", "Granted");
                break;
            case 35:
                analytics.logEvent(this.context, "Permission", "State", "Granted");
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    /**
     * The status is not checked; populateLanguageLists tolerates a missing voice set by hiding the
     * voice preference.
     */
    @Override
    public void onInit(int status) {
        this.populateLanguageLists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Each key is tested with its own if, so exactly one block runs for a known key and none for
     * others.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Integer flags such as "chinesePermission" and "modType" go to the AppHelper store opened
        // with the application context.
        final SharedPreferences sp = verseHelper.getPreferences(BibleApplication.getAppContext());
        SharedPreferences.Editor editor;

        if (key.equals("pref_perm_location")) {
            // Turning the switch on requests coarse location only if it is not already granted;
            // the default true is used only if the key is missing.
            final boolean flag = sharedPreferences.getBoolean("pref_perm_location", true);

            if (flag) {
                if (!EasyPermissions.hasPermissions(this.context,
                        Manifest.permission.ACCESS_COARSE_LOCATION))
                    EasyPermissions.requestPermissions(
                            verseHelper.buildPermissionRequest(this.context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION)
                    );
            } else
                Toast.makeText(this.context, this.getResources().getText(R.string.revoke_permissions) + "", Toast.LENGTH_LONG).show();
        }

        if (key.equals("pref_perm_state")) {
            final boolean flag = sharedPreferences.getBoolean("pref_perm_state", true);

            if (flag) {
                if (!EasyPermissions.hasPermissions(this.context, Manifest.permission.READ_PHONE_STATE))
                    EasyPermissions.requestPermissions(
                            verseHelper.buildPermissionRequest(this.context, this, 35, Manifest.permission.READ_PHONE_STATE)
                    );
            } else
                Toast.makeText(this.context, this.getResources().getText(R.string.revoke_permissions) + "", Toast.LENGTH_LONG).show();
        }

        if (key.equals("pref_perm_overlay")) {
            final boolean flag = sharedPreferences.getBoolean("pref_perm_overlay", true);

            // Turning it off does nothing; turning it on leaves the check to AppHelper, whose
            // result comes back in onActivityResult.
            if (flag)
                verseHelper.checkOverlayPermission(this.context, this);
        }

        if (key.equals("pref_perm_autostart")) {
            Intent intent;

            // Any change, on or off, opens the first autostart screen that resolves and stores
            // "chinesePermission" as 1; if none resolves nothing happens.
            for (Intent i : verseHelper.autostartIntents) {
                intent = i;

                ResolveInfo resolveInfo =
                        this.context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                if (resolveInfo != null) {
                    startActivity(intent);
                    editor = sp.edit();
                    editor.putInt("chinesePermission", 1).apply();
                    break;
                }
            }
        }

        if (key.equals("pref_toolbar")) {
            // The new state comes from isToolbarEnabled, not from the sharedPreferences argument.
            final boolean toolbarEnabled = verseHelper.isToolbarEnabled(this.context);

            if (!toolbarEnabled)
                this.context.stopService(new Intent(this.context, ToolbarService.class));
            else
                verseHelper.startToolbarService(this.context);

            this.analytics.logEvent(this.context, "Preferences", "Toolbar", String.valueOf(toolbarEnabled));
        }

        if (key.equals("pref_caller")) {
            // The phone state and overlay switches are shown only while caller lookup is on.
            final boolean shouldLookup = sharedPreferences.getBoolean("pref_caller", true);

            if (this.statePref != null)
                this.statePref.setVisible(shouldLookup);

            if (this.overlayPref != null)
                this.overlayPref.setVisible(shouldLookup);
        }

        if (key.equals("pref_night_mode")) {
            // The switch's new value is not read; the stored mode is flipped, e.g. MODE_NIGHT_YES
            // becomes MODE_NIGHT_NO, MODE_NIGHT_NO becomes MODE_NIGHT_YES, and any other mode
            // becomes MODE_NIGHT_NO.
            if (nightModeType == AppCompatDelegate.MODE_NIGHT_YES || nightModeType != AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightModeType = AppCompatDelegate.MODE_NIGHT_NO;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightModeType = AppCompatDelegate.MODE_NIGHT_YES;
            }

            // Persisting the mode lets onCreatePreferences restore both the switch and
            // nightModeType next time.
            sp.edit().putInt("modType", nightModeType).apply();
            this.analytics.logEvent(BibleApplication.getAppContext(), "Preferences", "Action", "NightMode");
        }

        if (key.equals("pref_audio_voices")) {
            if (audioVoicesPref != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    editor = sharedPreferences.edit();
                    // Stores the list's current value under the same key.
                    editor.putString("pref_audio_voices", audioVoicesPref.getValue());
                    editor.apply();
                }
            }
        }

        if (key.equals("pref_daily_verses")) {
            if (this.dailyVersesPref != null) {
                // The time is read again from the changed store so the alarm keeps the saved hour
                // and minute.
                this.verseTime = sharedPreferences.getString("verTime", verseHelper.getDefaultVerseTime());

                if (this.verseTime.equals("0:00"))
                    this.verseTime = verseHelper.getDefaultVerseTime();

                final String[] timeParts = this.verseTime.split(":");
                final int hour = Integer.parseInt(timeParts[0]);
                final int min = Integer.parseInt(timeParts[1]);

                // Hour and minute are passed unpadded, e.g. "7:5", unlike the spinner dialog.
                switch (dailyVersesPref.getValue()) {
                    case "0":
                        verseHelper.setAlarm(1, hour + ":" + min, context, "day", "VesselsAnswered", 1, "verTime");
                        analytics.logEvent(context, "Alarm", "Set", "day");
                        break;
                    case "1":
                        verseHelper.setAlarm(1, hour + ":" + min, context, "week", "VesselsAnswered", 1, "verTime");
                        analytics.logEvent(context, "Alarm", "Set", "week");
                        break;
                    // "2" still calls setAlarm, passing "never" for the repeat.
                    case("2"):
                        analytics.logEvent(context, "Alarm", "Set", "never");
                        verseHelper.setAlarm(1, hour + ":" + min, context, "never", "VesselsAnswered", 1, "verTime");
                }
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only "0" and "1" set an alarm; the 24-hour values come straight from the platform
        // dialog.
        if (this.dailyVersesPref.getValue().equals("0"))
            verseHelper.setAlarm(1, hourOfDay + ":" + minute, context, "day", "VesselsAnswered", 1, "verTime");
        else if (this.dailyVersesPref.getValue().equals("1"))
            verseHelper.setAlarm(1, hourOfDay + ":" + minute, context, "week", "VesselsAnswered", 1, "verTime");
    }

    @Override
    public void onDestroy() {
        // Shutdown repeats in each teardown method; each checks only for null.
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }

        // Later code that needs a context, such as onCreatePreferences, falls back to the
        // application context.
        this.context = null;
    }

    /**
     * Pairs a stored value with a display label so the two arrays for a ListPreference stay
     * aligned after sorting.
     */
    static class ListEntry implements Comparable<ListEntry> {
        public static Comparator<ListEntry> BY_LABEL = new Comparator<ListEntry>() {
            public int compare(ListEntry l, ListEntry r) {
                // Both labels are upper-cased and then compared ignoring case, so the order does
                // not depend on letter case.
                return (l.getLabel().toUpperCase().compareToIgnoreCase(r
                        .getLabel().toUpperCase()));
            }
        };
        /**
         * The enclosing class reads value and label directly when copying entries into the
         * preference arrays.
         */
        private String value = null;
        private String label = null;

        ListEntry(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public int compareTo(ListEntry list) {
            return 0;
        }

        public String getLabel() {
            return (label);
        }
    }
}
