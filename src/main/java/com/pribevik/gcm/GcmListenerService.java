/*
 * Turns each incoming push message into a system notification. onMessageReceived reads the title,
 * message and image entries from the data bundle and passes them to sendNotification.
 * sendNotification tries to download and decode the image. It picks a big picture layout when that
 * yields a bitmap, and a big text layout otherwise. Both show methods set the same tap action,
 * opening StartActivity through a one-shot pending intent, and both post with id 0, so a new
 * message replaces any notification with that id still on screen.
 */
package com.pribevik.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pribevik.R;
import com.pribevik.activities.StartActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    public static final int NOTIFICATION_ID = 1;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Bundle.getString returns null for a missing key; a null title or message is passed on as
        // it is, and a null image is handled in sendNotification.
        String title = data.getString("title");
        String message = data.getString("message");
        String image = data.getString("image");

        sendNotification(title, message, image);
    }

    /**
     * Shows a big picture notification when the image can be loaded,
     * otherwise a big text notification.
     *
     * @param title notification title.
     * @param msg notification text.
     * @param img image URL, may be empty.
     */
    private void sendNotification(String title, String msg, String img) {
        // A null or empty image skips the download and goes straight to the text layout.
        if (img != null && !img.isEmpty()) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            Bitmap thumb = null;
            try {
                // The download runs synchronously, so this method blocks until the image has been
                // read or the request fails.
                InputStream in = (InputStream) new URL(img).getContent();
                // decodeStream yields null for data it cannot decode; like an IOException, that
                // leaves thumb null and selects the text fallback below.
                thumb = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
            }
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(msg);
            if (thumb != null) {
                bigPictureStyle.bigPicture(thumb);
                showBigPictureStyleNotification(title, msg, bigPictureStyle);
            } else {
                showBigTextStyleNotification(title, msg);
            }
        } else {
            showBigTextStyleNotification(title, msg);
        }
    }

    private void showBigPictureStyleNotification(String title, String msg, final NotificationCompat.BigPictureStyle bps) {
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once; request code 0 and the same
        // intent are used on every call.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setStyle(bps);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is also used by the text variant, so either layout replaces the other.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void showBigTextStyleNotification(String title, String msg) {
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }
}
