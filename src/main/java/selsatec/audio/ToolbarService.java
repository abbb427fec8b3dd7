/*
 * Runs in one of two modes, chosen by the start intent. A start that carries "ExtraData" comes
 * from one of this service's own notification buttons: it saves the shortcut name to preferences
 * and opens HomeActivity in a new task. A plain start checks the toolbar setting and then either
 * stops the service or posts an ongoing notification. That notification has one action per
 * shortcut, and each action is a PendingIntent that starts this service again with that shortcut's
 * name. onDestroy cancels the notification by the same id.
 */
package selsatec.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * While "pref_toolbar" is on, an ongoing notification with shortcuts. A shortcut stores its name
 * as "ExtraData" and opens the home screen, which opens that screen.
 */
public class ToolbarService extends Service {

    static final int NOTIFICATION_ID = 3020;
    private static final String CHANNEL = "toolbar";
    /**
     * The names stored as "ExtraData" when a button is tapped.
     */
    private static final String[] SHORTCUTS = {"Favorites", "Notes", "Daily", "Random", "Settings"};
    /**
     * Must stay index-aligned with SHORTCUTS, since LABELS[i] labels the button that sends
     * SHORTCUTS[i].
     */
    private static final int[] LABELS = {R.string.favorites, R.string.notes, R.string.toolbar_daily, R.string.toolbar_random, R.string.toolbar_settings};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A sticky service restarted by the system receives a null intent, which is handled here
        // as a plain start.
        String shortcut = intent == null ? null : intent.getStringExtra("ExtraData");

        // A shortcut tap does not rebuild or remove the notification, so it stays as it was
        // posted.
        if (shortcut != null) {
            AppHelper.INSTANCE.getPreferences(this).edit().putString("ExtraData", shortcut).apply();
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return START_STICKY;
        }
        // When the setting is off, the service stops and asks not to be restarted.
        if (!AppHelper.INSTANCE.isToolbarEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Notification channels exist only from Android O, and creating an existing channel again
        // is allowed, so this runs on every plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.toolbar_channel), NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true);
        for (int i = 0; i < SHORTCUTS.length; i++) {
            // The extra travels inside the PendingIntent and comes back through onStartCommand on
            // a tap.
            Intent open = new Intent(this, ToolbarService.class).putExtra("ExtraData", SHORTCUTS[i]);
            // Request code i keeps the five PendingIntents distinct. Extras are ignored when
            // matching PendingIntents, so with one shared code FLAG_UPDATE_CURRENT would make
            // every button carry the last shortcut's name.
            builder.addAction(R.drawable.ic_notification, getString(LABELS[i]),
                    PendingIntent.getService(this, i, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The fixed id means each plain start replaces the notification instead of adding another
        // one.
        manager.notify(NOTIFICATION_ID, builder.build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
