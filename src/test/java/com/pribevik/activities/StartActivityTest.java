/*
 * Runs StartActivity under Robolectric against PortalServer and checks the launch flow. It covers
 * reading the game list into Settings, the delayed switch from the portrait loading screen to the
 * landscape game, the launch interstitial with its 10 s fallback, the new-app promo dialog, the
 * Try Again dialogs for offline and bad answers, and the exit prompt. The tests mix two ways of
 * idling: idleUntil waits in real time for HTTP answers delivered on the main looper, and idleFor
 * only advances the looper's clock to fire delayed steps. AppTest restores Settings and the ad
 * windows before each test, so one test's list doesn't carry into the next.
 */
package com.pribevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.pribevik.AppTest;
import com.pribevik.PortalServer;
import com.pribevik.R;
import com.pribevik.app.GameApp;
import com.pribevik.utils.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xwalk.core.XWalkView;

import java.time.Duration;

public class StartActivityTest extends AppTest {

    /**
     * The game view is the first child of the R.id.webview container; these tests expect Crosswalk
     * to be created, so it is cast to XWalkView.
     */
    private static XWalkView gameView(StartActivity activity) {
        return (XWalkView) ((RelativeLayout) activity.findViewById(R.id.webview)).getChildAt(0);
    }

    @Test
    public void launchReadsGameListThenPlaysTheGame() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
            StartActivity activity = controller.get();
            // Before the list arrives the activity asks for portrait; it asks for landscape only
            // once the game starts.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

            // The expected URL is the served JSON's value with {{origin}} filled in; the same
            // answer sets GAME_ID, SHOW_GAME_ADS and the autoNotifications preference.
            idleUntil(() -> Settings.GAME_URL.equals(portal.origin + "/game/index.html"));
            assertEquals("best-classic-spider-solitaire", Settings.GAME_ID);
            assertTrue(Settings.SHOW_GAME_ADS);
            assertTrue(activity.getSharedPreferences("com.pribevik", Context.MODE_PRIVATE).getBoolean("autoNotifications", false));
            // Reading the list doesn't load the game; the view stays empty until the delayed
            // start.
            assertNull(gameView(activity).getUrl());

            // Five seconds on the looper's clock are enough for the delayed start, and no real
            // time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(Settings.GAME_URL, gameView(activity).getUrl());
            assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

            // By the time the activity stops, at least two GoogleAnalytics log lines are expected.
            controller.stop();
            assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").size() >= 2);
        }
    }

    @Test
    public void responseOfWrongTypeOffersTryAgain() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            // The replaced list gives the interval field a string rather than a number, so the
            // answer must be treated as unusable even though its id was read.
            portal.replace("/games/best-classic-spider-solitaire.json",
                    "{\"id\": \"wrong-type\", \"intersitital_ads_interval\": \"soon\", \"show_game_ads\": false}");
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            // GAME_ID shows that the answer was read; the rest of it must still be rejected.
            idleUntil(() -> Settings.GAME_ID.equals("wrong-type"));

            // Twenty seconds pass the delayed start and the 10 s fallback, and still no game loads
            // and the overlay stays up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertNull(gameView(activity).getUrl());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Try Again", ((TextView) dialog.findViewById(R.id.btn_ok)).getText().toString());
            // Try Again relaunches StartActivity rather than retrying inside this one.
            dialog.findViewById(R.id.btn_ok).performClick();
            assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void launchInterstitialStartsTheGameOnceWhenClosed() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            // GameApp makes the AdManager when the app starts, so its first ad is already loaded
            // once the list is read.
            idleUntil(() -> Settings.SHOW_GAME_ADS);
            InterstitialAd ad = ((GameApp) activity.getApplication()).getAdManager().getAd();
            assertTrue(ad.isLoaded());

            // Within these 5 s the loaded ad is shown, and the assertions below expect it to have
            // closed, the game to have started on that close, and another ad to be loaded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // The ad was shown and closed; the game started on its close and a new ad was requested.
            assertEquals(Settings.GAME_URL, gameView(activity).getUrl());
            assertTrue(ad.isLoaded());
            // The bridge object marks this particular game start; a second start would install a
            // new one.
            Object bridge = gameView(activity).getJavascriptInterface("android");
            assertNotNull(bridge);

            // The 10 s fallback finds the game started and starts nothing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // The same instance means the fallback didn't start the game again.
            assertSame(bridge, gameView(activity).getJavascriptInterface("android"));
        }
    }

    @Test
    public void launchInterstitialThatNeverClosesStartsTheGameAfterTenSeconds() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            idleUntil(() -> Settings.SHOW_GAME_ADS);
            // No ad is ready when the game is to start.
            ((GameApp) activity.getApplication()).getAdManager().getAd().show();

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // With no ad ready, no close callback comes, so nothing starts until the 10 s fallback
            // fires within the next 10 s on the clock.
            assertNull(gameView(activity).getUrl());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(Settings.GAME_URL, gameView(activity).getUrl());
        }
    }

    /**
     * Launches a new StartActivity, waits for the list to turn the promo on, and lets 5 s of
     * looper time pass so the dialog opens.
     */
    private static Dialog promoDialog(PortalServer portal) throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        idleUntil(() -> Settings.NEW_APP_GAMES_ON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Ion fetches the image once its drawable is drawn, as on a screen.
        ImageView image = dialog.findViewById(R.id.ad);
        image.getDrawable().draw(new Canvas(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)));
        return dialog;
    }

    @Test
    public void promoDialogOpensTheNewAppAndShowsButtonsOnceTheImageLoaded() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            Dialog dialog = promoDialog(portal);
            View close = dialog.findViewById(R.id.btn_close);
            // The close and accept buttons stay hidden until the image has loaded, so this waits
            // in real time for Ion's answer.
            idleUntil(() -> close.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_accept).getVisibility());
            // The promo image (64 px wide) came from its decoded URL.
            assertEquals(64, ((ImageView) dialog.findViewById(R.id.ad)).getDrawable().getIntrinsicWidth());

            // Tapping the image must open NEW_APP_URL with an ACTION_VIEW intent and close the
            // promo.
            dialog.findViewById(R.id.ad).performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Settings.NEW_APP_URL, opened.getDataString());
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void promoDialogThatCannotCloseKeepsItsButtonsHidden() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            // The replaced list turns the promo on but forbids closing it; its image and URL point
            // back at this server so the image can still load.
            portal.replace("/games/best-classic-spider-solitaire.json", "{\"new_app_game_on\": true, \"new_app_can_close\": false, "
                    + "\"new_app_img\": \"" + portal.origin + "/images/new-app.png\", \"new_app_url\": \"" + portal.origin + "/\"}");
            Dialog dialog = promoDialog(portal);
            // A promo that can't be closed can't be cancelled with the back key either.
            assertFalse(shadowOf(dialog).isCancelable());
            // Idles the looper for 1.5 s of real time, which gives the image time to arrive, and
            // then expects both buttons to be still gone.
            long end = System.currentTimeMillis() + 1500;
            idleUntil(() -> System.currentTimeMillis() > end);
            assertEquals(View.GONE, dialog.findViewById(R.id.btn_close).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.btn_accept).getVisibility());
        }
    }

    @Test
    public void offlineLaunchOffersTryAgainUntilOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at launch, and no PortalServer is
        // needed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Three seconds on the looper's clock let the no-internet dialog open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("This app needs internet to run properly.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        // While still offline, the button leaves the dialog open and the activity running.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Once a connected Wi-Fi network is reported, the same button closes the dialog,
        // relaunches StartActivity and finishes this one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            // Back doesn't leave at once; it opens a yes/no dialog with the exit message.
            activity.onBackPressed();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.exit_message), ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString());
            assertEquals(activity.getString(R.string.no), ((TextView) dialog.findViewById(R.id.btn_close)).getText().toString());
            assertEquals(activity.getString(R.string.yes), ((TextView) dialog.findViewById(R.id.btn_exit)).getText().toString());

            // No closes the dialog and keeps the activity; a second back opens a new dialog whose
            // Yes finishes it.
            dialog.findViewById(R.id.btn_close).performClick();
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());

            activity.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
