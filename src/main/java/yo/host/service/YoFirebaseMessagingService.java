/*
 * Receives Firebase push messages and shows those carrying a notification payload as a system
 * notification. onMessageReceived posts a MessageTask to the main thread, and that hands a
 * NotificationTask to the host's sessionInfo, which calls showMessage. showNotification builds a
 * tap intent that opens MainActivity with the message's data pairs as extras. It picks a sound
 * and, on API 26 and above, creates the "firebase" channel once per service instance. Every
 * message is posted under one fixed notification id.
 */
package yo.host.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import platform.PendingIntentFactory;

import java.util.Map;

import core.DebugFlags;

import config.AppConfig;

import core.Logger;
import core.MainThread;

import yo.activity.MainActivity;
import yo.app.R;

public class YoFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static, so request codes keep rising across service instances within the process; each
     * message's pending intent gets its own code.
     */
    private static int messageRequestCode = 0;
    /**
     * Cached so createNotificationChannel runs only once per service instance; used only on API 26
     * and above.
     */
    private NotificationChannel channel;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug("YoFirebaseMessagingService.onMessageReceived()");
        // Data-only messages, which have no notification part, are dropped here.
        if (remoteMessage != null && remoteMessage.getNotification() != null) {
            MainThread.get().getHandler().post(new MessageTask(this, remoteMessage));
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (DebugFlags.debugEnabled) {
            Logger.debug("Firebase token or androidAppInstanceId=" + token);
        }
    }

    /**
     * Static entry point that NotificationTask uses to reach the instance method.
     */
    static void showMessage(YoFirebaseMessagingService that, RemoteMessage message) {
        that.showNotification(message);
    }

    private void showNotification(RemoteMessage message) {
        String title = message.getNotification().getTitle();
        String text = message.getNotification().getBody();
        String sound = message.getNotification().getSound();
        Map<String, String> extras = message.getData();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Every data pair becomes a string extra on the launch intent, so MainActivity can read
        // the message's data when it is tapped.
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            notificationIntent.putExtra(entry.getKey(), entry.getValue());
        }

        // FLAG_ONE_SHOT lets the pending intent fire only once; each message has a request code of
        // its own and FLAG_UPDATE_CURRENT puts its extras in, so its tap carries its own data
        // rather than an earlier message's.
        PendingIntent intent = PendingIntentFactory.create(this, ++messageRequestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_yowindow_transparent)//status bar icon
                .setLargeIcon(icon)
                .setContentTitle(title)//drop down bar title
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(intent);

        // Only vibration and lights are taken from the defaults; the sound comes solely from the
        // lookup below.
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        if (sound != null) {
            // The sound name is looked up as a raw resource. getIdentifier returns 0 when the name
            // is unknown, so the code falls back to chimes_notification. If that is missing too,
            // or the message has no sound, the notification stays silent.
            int id = getResources().getIdentifier(sound, "raw", getPackageName());
            if (id == 0) {
                id = getResources().getIdentifier("chimes_notification", "raw", getPackageName());
            }

            if (id != 0) {
                builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + id));
            }
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            if (channel == null) {
                String id = "firebase";
                String name = AppConfig.localize("News and discounts");
                channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            builder.setChannelId("firebase");
        }
        // The id is fixed, so a newer message replaces the previous one in the shade instead of
        // stacking beside it.
        manager.notify(20, builder.build());
    }
}
