/*
 * Holds app-wide configuration as mutable public static fields: service endpoints and identifiers,
 * ad switches and cooldown intervals, and details of the current game.
 */
package com.pribevik.utils;

import com.pribevik.models.Game;

public class Settings {
    public static String WEBSITE_URL = "http://www.games-portal.example/";
    public static String ADMOB_INTERSTITIAL_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static String ANALYTICS_TRACKING_ID = "UA-XXXXXXXX-X";
    public static String APP_URL = "http://play.google.com/store/apps/details?id=com.pribevik";
    public static String APP_MARKET_URL = "market://details?id=com.pribevik";
    public static String GAMES_LIST_URL = "http://app.games-portal.example/games/best-classic-spider-solitaire.json";
    public static String DEFAULT_PIC = "http://download.media-host.example/portal/profile.jpg";
    public static String FACEBOOK_INVITE_APP_URL = "https://fb.me/FACEBOOK_APP_LINK_ID";
    public static String FACEBOOK_INVITE_IMAGE_URL = "http://download.media-host.example/portal/fb_promo.png";
    public static String GCM_ID = "GCM_SENDER_ID";
    public static String GCM_URL = "http://push-host.example/apps/spidersolitaire/gcm/register.php";

    /**
     * Null means no game has been recorded as last played.
     */
    public static Game LAST_PLAYED = null;
    public static Boolean SHOW_GRID_ADS = false;
    public static Boolean SHOW_GAME_ADS = false;
    /**
     * Gates GameWebview.showInterstitialAd; false by default, so in-game interstitials stay off
     * unless it is changed at runtime.
     */
    public static Boolean SHOW_INGAME_ADS = false;
    /**
     * AdManager multiplies this by 1000, so 40 becomes a 40000 ms cooldown.
     */
    public static int INTERSTITIAL_ADS_INTERVAL = 40; // Seconds between interstitial ad
    /**
     * CustomAdManager converts this to milliseconds the same way.
     */
    public static int CUSTOM_ADS_INTERVAL = 40; // Seconds between custom ad
    public static String NEW_APP_IMAGE_URL = "";
    public static String NEW_APP_URL = "";
    public static Boolean NEW_APP_GRID_ON = false;
    public static Boolean NEW_APP_GAMES_ON = false;
    public static Boolean NEW_APP_CAN_CLOSE = true;
    public static String GAME_URL = "";
    public static String GAME_NAME = "";
    public static String GAME_ID = "";
    public static String GAME_THUMB = "";
    public static String GAME_TYPE = "highscore";
}
