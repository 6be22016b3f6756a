/*
 * Posts one automatic notification per start. Each start takes a partial wake lock and launches a
 * background task. Unless the autoNotifications preference is false, the task downloads a fixed
 * teaser image and posts a big picture notification that opens StartActivity. When the task
 * finishes, onPostExecute stops the service, and onDestroy then releases the lock held in
 * mWakeLock. Both start callbacks go through handleIntent, which also stores the service in the
 * context field that the task reads.
 */
package com.pribevik.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.pribevik.R;
import com.pribevik.activities.StartActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class NotificationService extends Service {
    private String TAG = "NotificationService";

    private PowerManager.WakeLock mWakeLock;
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleIntent(Intent intent) {
        // obtain the wake lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running through the download while the screen may be
        // off. A start while an earlier task still runs releases the earlier lock once the new one
        // is held; onDestroy releases the latest.
        PowerManager.WakeLock earlier = mWakeLock;
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
        if (earlier != null) {
            earlier.release();
        }

        // Set before the task starts so doInBackground can reach preferences through it.
        context = this;
        // AsyncTask runs doInBackground on a worker thread and onPostExecute back on the main
        // thread.
        new PollTask().execute();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // If the system kills the service before it stops itself, it is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    private class PollTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Preferences live in a private file named after the app's package.
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);

            // A missing key counts as true, so notifications stay on until the preference is
            // stored as false.
            Boolean autoNotifications = prefs.getBoolean("autoNotifications", true);

            if (autoNotifications) {
                String gameName = "Best Classic Spider Solitaire";
                String gameImage = "https://cdn.example/assets/games/best-classic-spider-solitaire/teaser.jpg";

                randInt(0, NotificationData.GAMES_NAMES.length - 1);

                String msg = "Tap to play.";

                NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
                Bitmap thumb;
                // If the download throws IOException the picture is left unset, but the
                // notification is still posted with title and summary.
                try {
                    InputStream in = (InputStream) new URL(gameImage).getContent();
                    thumb = BitmapFactory.decodeStream(in);
                    in.close();

                    bps.bigPicture(thumb);
                } catch (IOException e) {
                }
                bps.setBigContentTitle(gameName);
                bps.setSummaryText(msg);

                showBigPictureStyleNotification(gameName, msg, bps);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Stopping the service leads to onDestroy, which releases the wake lock taken in
            // handleIntent.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mWakeLock.release();
    }

    /**
     * Needs max >= min, since nextInt rejects a bound of zero or less; for example randInt(2, 5)
     * calls nextInt(4), which gives 0 to 3, then adds 2 for a result of 2 to 5.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    private void showBigPictureStyleNotification(String title, String msg, final NotificationCompat.BigPictureStyle bps) {
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(bps);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is the same id the push listener uses, so a notification from either source
        // replaces the last one still shown.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
