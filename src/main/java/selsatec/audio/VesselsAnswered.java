/*
 * A broadcast receiver that turns the daily verse into a notification which opens the reader at
 * that verse. onReceive reads the verse list from AppHelper and builds the reference text and the
 * reader intent from it. It then makes sure the channel exists and posts the notification under a
 * fixed id, so each day's notification replaces the last.
 */
package selsatec.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * The daily verse alarm: posts notification 3010 with the verse of the day; tapping it opens the
 * reader at that verse with Daily 1.
 */
public class VesselsAnswered extends BroadcastReceiver {

    static final String CHANNEL = "daily_verse";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Index use below: 0 chapter count, 1 verse text, 2 book id, 3 book name, 4 verse number,
        // 5 chapter; an empty list posts nothing.
        ArrayList<String> verse = AppHelper.INSTANCE.getDailyVerse(context);
        if (verse.isEmpty())
            return;

        // Book name, chapter, then verse, e.g. "Psalms 2:7".
        String reference = verse.get(3) + " " + verse.get(5) + ":" + verse.get(4);
        Intent open = new Intent(context, ReaderActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Integer.parseInt throws NumberFormatException if any of these entries is not a decimal
        // number, and then nothing is posted.
        open.putExtra("Book", Integer.parseInt(verse.get(2)));
        open.putExtra("Chap", Integer.parseInt(verse.get(5)));
        open.putExtra("Ver", Integer.parseInt(verse.get(4)));
        open.putExtra("ChapQuant", Integer.parseInt(verse.get(0)));
        open.putExtra("BookName", verse.get(3));
        open.putExtra("Daily", 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating the same channel id again leaves the
        // existing one in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.verse_channel), NotificationManager.IMPORTANCE_DEFAULT));

        // The same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the
        // new day's extras; FLAG_IMMUTABLE is required for pending intents on recent Android
        // versions.
        manager.notify(3010, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(reference)
                .setContentText(verse.get(1))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(verse.get(1)))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 3010, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
