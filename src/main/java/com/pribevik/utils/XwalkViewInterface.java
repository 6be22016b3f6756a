package com.pribevik.utils;

import android.content.Context;

import org.xwalk.core.JavascriptInterface;

/**
 * Crosswalk counterpart of WebViewInterface. It needs the org.xwalk JavascriptInterface
 * annotation, not the android.webkit one.
 */
public class XwalkViewInterface {
    Context mContext;
    String mID;
    GameWebview mGameWebview;

    /** Instantiate the interface and set the context */
    XwalkViewInterface(Context c, String id, GameWebview gw) {
        mContext = c;
        mID = id;
        mGameWebview = gw;
    }

    /** Called by the game page on highscore submission; shows an interstitial ad */
    @JavascriptInterface
    public void submitHighscore(String score, String game) {
        mGameWebview.showInterstitialAd();
    }
}
