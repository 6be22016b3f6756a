/*
 * Drives StartActivity under Robolectric against the local PortalServer and prints four things at
 * three points: the loading overlay, the requested orientation, the game view's URL and any open
 * dialog. It waits in real time until the game list fills Settings.GAME_URL, then advances only
 * the main looper's clock so the delayed game start runs.
 */
package com.pribevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.pribevik.activities.StartActivity;
import com.pribevik.utils.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

import java.time.Duration;

/**
 * Starts the app as a user does, against the game portal's stand-in, and prints what the screen
 * shows. Not part of the test run: mvn -q test -Dtest=Start
 */
public class Start extends AppTest {

    private static void show(String when, StartActivity activity) {
        View gameView = ((RelativeLayout) activity.findViewById(R.id.webview)).getChildAt(0);
        // The game view is an XWalkView when Crosswalk can be created; otherwise it is a WebView
        // whose last loaded URL comes from its Robolectric shadow.
        String url = gameView instanceof XWalkView ? ((XWalkView) gameView).getUrl()
                : ((ShadowWebView) shadowOf(gameView)).getLastLoadedUrl();
        // The latest dialog may already be closed, so isShowing decides; a dialog holding an
        // R.id.ad view is reported as the new app promo.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(when + ":"
                + "\n  loading overlay: " + (activity.findViewById(R.id.loading).getVisibility() == View.VISIBLE ? "shown" : "gone")
                + "\n  orientation: " + (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? "landscape" : "portrait")
                + "\n  game view: " + gameView.getClass().getSimpleName() + ", loaded: " + url
                + "\n  dialog open: " + (dialog == null || !dialog.isShowing() ? "none"
                        : dialog.findViewById(R.id.ad) != null ? "new app promo" : "yes"));
    }

    @Test
    public void start() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            System.out.println("game portal stand-in at " + portal.origin);
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            show("launched", activity);
            // The list arrives over HTTP, so this waits on real time, up to idleUntil's ten
            // seconds.
            idleUntil(() -> !Settings.GAME_URL.isEmpty());
            show("game list read", activity);
            // Eleven seconds on the looper's clock, with no real waiting, runs the delayed start
            // and passes the 10 s fallback that StartActivityTest checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            show("game started", activity);
        }
    }
}
