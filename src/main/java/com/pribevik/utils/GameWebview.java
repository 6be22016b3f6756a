/*
 * Hosts a game page in a Crosswalk view, or in a stock WebView when Crosswalk cannot be created,
 * and forwards lifecycle and load events to whichever view exists. The constructor picks the view
 * and adds it to the container; loadUrl then configures and loads it, keeping it hidden until the
 * page finishes and reporting through WebViewCallbacks. Page script calls submitHighscore on the
 * bridge named android, which reaches showInterstitialAd to show a cooldown-gated ad on the UI
 * thread.
 */
package com.pribevik.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.pribevik.app.GameApp;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class GameWebview {
    Activity mActivity;
    XWalkView mXWalkView;
    WebView mWebView;

    public GameWebview(Activity activity, RelativeLayout webviewContainer) {
        mActivity = activity;
        // Counts failed Crosswalk attempts; only the third failure creates the WebView inside the
        // loop.
        int exceptionCount = 0;

        // Try to create the Crosswalk view up to three times, falling back to a plain WebView
        for (int i = 0; i < 3; i++) {
            try {
                mXWalkView = new XWalkView(mActivity, mActivity);
                break;
            } catch (Throwable e) {
                exceptionCount++;

                if (exceptionCount == 3) {
                    mWebView = new WebView(activity);
                }
            }
        }

        View activeView = mXWalkView;

        // Ensures a WebView exists even if the loop left mWebView unset, so a view is added on
        // every path that reaches the container call.
        if (mXWalkView == null) {
            if (mWebView == null) {
                mWebView = new WebView(activity);
            }

            activeView = mWebView;
        }

        webviewContainer.addView(activeView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Must follow the constructor, since it configures whichever view was created there; calling
     * it again re-registers the clients and the bridge before loading.
     */
    public void loadUrl(String id, String url, WebViewCallbacks webViewCallbacks) {
        if (mXWalkView != null) {
            initializeXWalkView(id, url, webViewCallbacks);
        } else {
            initializeWebView(id, url, webViewCallbacks);
        }
    }

    private void initializeXWalkView(String id, String url, WebViewCallbacks webViewCallbacks) {
        // Kept hidden until onLoadFinished makes it visible, so a partly loaded page is not shown.
        mXWalkView.setVisibility(View.GONE);
        mXWalkView.setVerticalScrollBarEnabled(false);
        mXWalkView.setHorizontalScrollBarEnabled(false);
        mXWalkView.setResourceClient(new GameXWalkResourceClient(mXWalkView, webViewCallbacks));
        // Exposes submitHighscore to page script as window.android.
        mXWalkView.addJavascriptInterface(new XwalkViewInterface(mActivity, id, this), "android");

        mXWalkView.load(url, null);
        // Timers are resumed here because onPause pauses them, so a reload after a pause still
        // runs.
        mXWalkView.resumeTimers();
        mXWalkView.onShow();
    }

    /**
     * Follows the Crosswalk flow: hidden until onPageFinished, with JavaScript, DOM storage and
     * databases enabled so the game can run and keep data.
     */
    public void initializeWebView(String id, String url, final WebViewCallbacks webViewCallbacks) {
        mWebView.setVisibility(View.GONE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webViewCallbacks.onPageFinished();
                view.setVisibility(View.VISIBLE);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {});
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // Databases go in the app-private databases directory returned by getDir.
        mWebView.getSettings().setDatabasePath(mWebView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath());
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.addJavascriptInterface(new WebViewInterface(mActivity, id , this), "android");

        mWebView.loadUrl(url);
        // Turns on cookie acceptance in the process-wide CookieManager, after the load has been
        // started.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Only one branch runs, because the constructor leaves Crosswalk as the active view whenever
     * it exists.
     */
    public void onPause() {
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        } else if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        } else if (mWebView != null) {
            mWebView.onResume();
        }
    }

    /**
     * Loads about:blank to stop the running page, then destroys the view in use.
     */
    public void onDestroy() {
        if (mXWalkView != null) {
            mXWalkView.load("about:blank", null);
            mXWalkView.onDestroy();
        } else if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.destroy();
        }
    }

    /**
     * Does nothing when SHOW_INGAME_ADS is false; otherwise the ad work is posted to the UI
     * thread, since JavaScript bridge calls arrive on a background thread.
     */
    public void showInterstitialAd() {
        if (Settings.SHOW_INGAME_ADS) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AdManager adManager = ((GameApp)mActivity.getApplication()).getAdManager();

                    // adAvailable starts the cooldown as soon as it returns true, even if the ad
                    // then turns out not to be loaded.
                    if (adManager != null && adManager.adAvailable()) {
                        InterstitialAd interstitialAd = adManager.getAd();

                        if (interstitialAd.isLoaded()) {
                            // Reloads after the ad closes or fails, so a fresh interstitial is
                            // ready for the next show.
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                }

                                @Override
                                public void onAdClosed() {
                                    adManager.requestNewInterstitial();
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    adManager.requestNewInterstitial();
                                }
                            });

                            interstitialAd.show();
                        } else {
                            // Clears the cooldown that adAvailable just started, so the next
                            // highscore can try again once the ad has loaded.
                            adManager.resetTimer();
                        }
                    }
                }
            });
        }
    }

    /**
     * Crosswalk counterpart of the WebViewClient set in initializeWebView: relays progress and
     * completion to the callbacks and reveals the view when loading finishes.
     */
    class GameXWalkResourceClient extends XWalkResourceClient {
        private final WebViewCallbacks webViewCallbacks;

        public GameXWalkResourceClient(XWalkView view, WebViewCallbacks webViewCallbacks) {
            super(view);
            this.webViewCallbacks = webViewCallbacks;
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            webViewCallbacks.onPageFinished();
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            webViewCallbacks.onPageProgressChanged(progressInPercent);
        }
    }
}
