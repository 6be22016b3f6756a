/*
 * Checks the in-game side of the game view in both forms the app can build: a Crosswalk XWalkView,
 * and an Android WebView when a shadow makes the Crosswalk constructor throw UnsatisfiedLinkError.
 * For each form, a high score submitted through the "android" bridge must show an interstitial
 * only when one is loaded and the interval allows it. The view must also pause, resume and blank
 * itself along with the activity. The last test drives the static time windows of AdManager and
 * CustomAdManager directly.
 */
package com.pribevik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.pribevik.AppTest;
import com.pribevik.PortalServer;
import com.pribevik.R;
import com.pribevik.activities.StartActivity;
import com.pribevik.app.GameApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

import java.time.Duration;

public class GameWebviewTest extends AppTest {

    /** A device where the Crosswalk runtime can't be created. */
    @Implements(XWalkView.class)
    public static class ShadowMissingXWalkView {
        @Implementation
        protected void __constructor__(Context context, Activity activity) {
            // The test using this shadow expects the app to build a WebView instead of the
            // XWalkView.
            throw new UnsatisfiedLinkError("no Crosswalk runtime");
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app against the portal, up to the game view's creation. */
    private static ActivityController<StartActivity> launch() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // SHOW_INGAME_ADS turning true shows the list has been read, and the game has not started
        // yet.
        idleUntil(() -> Settings.SHOW_INGAME_ADS);
        return controller;
    }

    private static Object gameView(Activity activity) {
        return ((RelativeLayout) activity.findViewById(R.id.webview)).getChildAt(0);
    }

    private static void startGame() {
        // Five seconds on the looper's clock fire the delayed game start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The page's submitHighscore, called through the bridge object that the page reaches as "android". */
    private static void checkInGameInterstitial(Activity activity, Runnable submitHighscore) {
        AdManager adManager = ((GameApp) activity.getApplication()).getAdManager();
        InterstitialAd ad = adManager.getAd();
        // The ad loaded at app start must be ready for the first high score.
        assertTrue(ad.isLoaded());

        submitHighscore.run();
        assertFalse("the ready ad is shown", ad.isLoaded());
        // Idling delivers the shown ad's close, which requests the next ad.
        idle();
        assertTrue("a new ad is requested after the close", ad.isLoaded());

        submitHighscore.run();
        // The first call opened an interval window, so this second call inside it shows nothing.
        assertTrue("none within the interval", ad.isLoaded());

        // The interval has passed, but the ad is not ready: the window is reset for the next call.
        ad.show();
        adManager.resetTimer();
        // No resetTimer runs between this call and the next, so the next one can show the ad only
        // because this call, which found no ad ready, opened no window.
        submitHighscore.run();
        idle();
        assertTrue(ad.isLoaded());
        submitHighscore.run();
        assertFalse("shown on the next call", ad.isLoaded());
    }

    @Test
    public void crosswalkGameShowsInGameInterstitialsAndFollowsTheActivity() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            ActivityController<StartActivity> controller = launch();
            startGame();
            XWalkView view = (XWalkView) gameView(controller.get());
            XwalkViewInterface bridge = (XwalkViewInterface) view.getJavascriptInterface("android");
            checkInGameInterstitial(controller.get(), () -> bridge.submitHighscore("100", Settings.GAME_ID));

            // Pausing the activity must pause the view's JavaScript timers, and resuming must
            // restart them.
            controller.pause();
            assertTrue(view.areTimersPaused());
            controller.resume();
            assertFalse(view.areTimersPaused());
            controller.pause().stop().destroy();
            // On destroy the view is blanked to about:blank and then destroyed.
            assertEquals("about:blank", view.getUrl());
            assertTrue(view.isDestroyed());
        }
    }

    @Test
    @Config(shadows = ShadowMissingXWalkView.class, instrumentedPackages = "org.xwalk.core")
    public void webViewFallbackShowsInGameInterstitialsAndFollowsTheActivity() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            ActivityController<StartActivity> controller = launch();
            WebView view = (WebView) gameView(controller.get());
            ShadowWebView shadowView = shadowOf(view);
            // Robolectric's WebView doesn't run page-load callbacks on its own, so the test runs
            // those of a successful load.
            shadowView.performSuccessfulPageLoadClientCallbacks();
            startGame();
            assertEquals(Settings.GAME_URL, shadowView.getLastLoadedUrl());
            assertEquals(View.GONE, controller.get().findViewById(R.id.loading).getVisibility());
            WebViewInterface bridge = (WebViewInterface) shadowView.getJavascriptInterface("android");
            checkInGameInterstitial(controller.get(), () -> bridge.submitHighscore("100", Settings.GAME_ID));

            controller.pause();
            assertTrue(shadowView.wasOnPauseCalled());
            controller.resume();
            assertTrue(shadowView.wasOnResumeCalled());
            controller.pause().stop().destroy();
            // Destroy leaves about:blank as the last loaded URL.
            assertEquals("about:blank", shadowView.getLastLoadedUrl());
        }
    }

    @Test
    public void adManagersPassOncePerInterval() throws Exception {
        // With an interval of 1, a 1100 ms sleep below is enough for both windows to pass.
        Settings.INTERSTITIAL_ADS_INTERVAL = 1;
        Settings.CUSTOM_ADS_INTERVAL = 1;
        AdManager adManager = new AdManager(RuntimeEnvironment.getApplication());
        CustomAdManager customAdManager = new CustomAdManager();

        // The first call passes and opens the window, and a second call inside it fails.
        assertTrue(adManager.adAvailable());
        assertFalse(adManager.adAvailable());
        // resetTimer reopens AdManager's window at once.
        adManager.resetTimer();
        assertTrue(adManager.adAvailable());

        assertTrue(customAdManager.adAvailable());
        // CustomAdManager keeps its own window, untouched by AdManager's reset.
        assertFalse(customAdManager.adAvailable());

        Thread.sleep(1100);
        assertTrue(adManager.adAvailable());
        assertTrue(customAdManager.adAvailable());
    }
}
