package com.pribevik.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebViewInterface {
    Context mContext;
    String mID;
    GameWebview mGameWebview;

    /** Instantiate the interface and set the context */
    WebViewInterface(Context c, String id, GameWebview gw) {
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
