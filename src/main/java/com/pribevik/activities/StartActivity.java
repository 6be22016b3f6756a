/*
 * Shows a spinning loading screen in portrait mode and sets the notification alarm. When the
 * device is online, it fetches a remote JSON config that overwrites static fields in Settings and
 * one preferences flag. After a fixed delay, initGame may show an interstitial ad. startGame then
 * loads the game URL into the GameWebview, sometimes over a new-app promo dialog; the started flag
 * makes sure the ad-closed listener and the timeout load the game only once between them. When the
 * page finishes, the spinner is hidden and the screen turns to landscape. When the device is
 * offline or the config fails, a retry dialog restarts the activity.
 */
package com.pribevik.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pribevik.R;
import com.pribevik.app.GameApp;
import com.pribevik.notifications.NotificationAlarm;
import com.pribevik.utils.AdManager;
import com.pribevik.utils.CustomAdManager;
import com.pribevik.utils.GameWebview;
import com.pribevik.utils.Settings;
import com.pribevik.utils.Strings;
import com.pribevik.utils.WebViewCallbacks;

public class StartActivity extends Activity {

    /**
     * Game host view created in onCreate; pause, resume and destroy calls are forwarded to it.
     */
    private GameWebview webview;

    /**
     * Milliseconds between a successful config response and initGame, so the loading screen stays
     * up at least 5 seconds after the fetch.
     */
    private int loadingDelay = 5000;
    /**
     * Fallback in milliseconds: if the interstitial is never closed, startGame still runs 10
     * seconds after initGame.
     */
    private int loadingAdDelay = 10 * 1000;
    private SharedPreferences.Editor editor;
    private RelativeLayout loading;
    /**
     * Milliseconds before the retry dialog appears when the device is offline at launch.
     */
    private int noConnectionDelay = 3000;
    /**
     * Guard so the body of startGame runs once per initGame, although both the ad-closed listener
     * and the timeout call it.
     */
    private Boolean started = false;

    private ImageView rotateIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Portrait mode while loading
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Editor on the package-named private preferences; "Started" is reset to false on each
        // creation, and the config callback later writes "autoNotifications" through the same
        // editor.
        editor = this.getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
        editor.putBoolean("Started", false).apply();


        rotateIV = findViewById(R.id.loading_circle);
        // Pivots of 0.5/0.5 relative to self spin the image about its centre; one turn takes 3000
        // ms and repeats until onPageFinished clears the animation.
        RotateAnimation rotateAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(3000);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateIV.setAnimation(rotateAnim);

        // Called on every creation, before the connectivity check, so it happens whether or not
        // the device is online.
        NotificationAlarm notificationAlarm = new NotificationAlarm();
        notificationAlarm.set(this);

        RelativeLayout webviewContainer = findViewById(R.id.webview);
        // Only builds the view inside the container; no page is loaded until startGame.
        webview = new GameWebview(this, webviewContainer);

        if (isInternetOn()) {

            // Google analytics
            GameApp application = (GameApp)getApplication();

            // The returned tracker is not kept.
            application.getDefaultTracker();

            // Fetches the config, bypassing the cache, with a 10-second timeout; the callback
            // receives either an exception or the parsed object.
            Ion.with(this)
                    .load(Settings.GAMES_LIST_URL)
                    .noCache()
                    .setTimeout(10 * 1000)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // A failed request (null result) or a value of the wrong JSON type
                            // ends this block before initGame is scheduled; the catch then offers
                            // to try again.
                            try {

                                // Each key that is present overwrites the matching Settings value;
                                // absent keys leave the current values in place.
                                if (result.has("game_url")) {
                                    Settings.GAME_URL = result.get("game_url").getAsString();
                                }
                                if (result.has("name")) {
                                    Settings.GAME_NAME = result.get("name").getAsString();
                                }
                                if (result.has("id")) {
                                    Settings.GAME_ID = result.get("id").getAsString();
                                }
                                if (result.has("thumb")) {
                                    Settings.GAME_THUMB = result.get("thumb").getAsString();
                                }
                                if (result.has("show_grid_ads")) {
                                    Settings.SHOW_GRID_ADS = result.get("show_grid_ads").getAsBoolean();
                                }
                                if (result.has("show_game_ads")) {
                                    Settings.SHOW_GAME_ADS = result.get("show_game_ads").getAsBoolean();
                                }
                                if (result.has("show_ingame_ads")) {
                                    Settings.SHOW_INGAME_ADS = result.get("show_ingame_ads").getAsBoolean();
                                }
                                if (result.has("fb_invite_url")) {
                                    Settings.FACEBOOK_INVITE_APP_URL = result.get("fb_invite_url").getAsString();
                                }
                                if (result.has("fb_invite_img")) {
                                    Settings.FACEBOOK_INVITE_IMAGE_URL = result.get("fb_invite_img").getAsString();
                                }
                                // The key is read with exactly this spelling, so the JSON must use
                                // it too.
                                if (result.has("intersitital_ads_interval")) {
                                    Settings.INTERSTITIAL_ADS_INTERVAL = result.get("intersitital_ads_interval").getAsInt();
                                }
                                if (result.has("custom_ads_interval")) {
                                    Settings.CUSTOM_ADS_INTERVAL = result.get("custom_ads_interval").getAsInt();
                                }
                                // Unlike the other keys, this value is written to preferences
                                // rather than held in Settings.
                                if (result.has("auto_notifications")) {
                                    editor.putBoolean("autoNotifications", result.get("auto_notifications").getAsBoolean()).apply();
                                }
                                if (result.has("new_app_grid_on")) {
                                    Settings.NEW_APP_GRID_ON = result.get("new_app_grid_on").getAsBoolean();
                                }
                                if (result.has("new_app_game_on")) {
                                    Settings.NEW_APP_GAMES_ON = result.get("new_app_game_on").getAsBoolean();
                                }
                                if (result.has("new_app_can_close")) {
                                    Settings.NEW_APP_CAN_CLOSE = result.get("new_app_can_close").getAsBoolean();
                                }
                                if (result.has("new_app_img")) {
                                    Settings.NEW_APP_IMAGE_URL = result.get("new_app_img").getAsString();
                                }
                                if (result.has("new_app_url")) {
                                    Settings.NEW_APP_URL = result.get("new_app_url").getAsString();
                                }

                                // The ad timer is reset only when at least one ad placement is
                                // enabled after the config is applied.
                                if (Settings.SHOW_GRID_ADS || Settings.SHOW_GAME_ADS || Settings.SHOW_INGAME_ADS) {
                                    AdManager adManager = ((GameApp) getApplication()).getAdManager();
                                    adManager.resetTimer();
                                }

                                // Runs only if every field above parsed, so a bad value stops the
                                // game from starting and leads to the retry dialog instead.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        initGame();
                                    }
                                }, loadingDelay);

                            } catch (Exception ex) {
                                noConnectionDialog();
                            }


                        }
                    });
        } else {
            // Offline at launch: no config fetch is attempted, and after 3000 ms the retry dialog
            // is shown.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    noConnectionDialog();

                }
            }, noConnectionDelay);
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees the activity's visible span.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private void initGame(){
        // Cleared so the first startGame call after this one proceeds.
        started = false;

        if (Settings.SHOW_GAME_ADS) {
            final AdManager adManager = ((GameApp) getApplication()).getAdManager();
            // Example: if the ad is closed after 4 s, startGame runs and sets started, and the 10
            // s timeout then finds started true and does nothing; if the ad is never closed, the
            // timeout starts the game.
            final InterstitialAd interstitialAd = adManager.getAd();

            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    startGame();
                    adManager.requestNewInterstitial();
                }
            });
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startGame();

                }
            }, loadingAdDelay);
        }else {
            startGame();
        }

    }

    private void startGame() {

        if(!started){
            started = true;
            loading = findViewById(R.id.loading);

            CustomAdManager customAdManager = ((GameApp) getApplication()).getCustomAdManager();
            // The promo appears only when the config enabled it and the custom ad manager reports
            // an ad; it is shown over the game while the page loads.
            if(Settings.NEW_APP_GAMES_ON && customAdManager.adAvailable()){
                showNewAppAd();
            }

            WebViewCallbacks webviewCallbacks = new WebViewCallbacks() {
                @Override
                public void onPageFinished() {
                    // End of the loading phase: the overlay is hidden, the spinner stops and the
                    // orientation switches from sensor portrait to sensor landscape.
                    loading.setVisibility(View.GONE);
                    rotateIV.clearAnimation();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                @Override
                public void onPageProgressChanged(int progress) {

                }
            };

            // All three values come from Settings as the config left them.
            webview.loadUrl(Settings.GAME_ID, Settings.GAME_URL, webviewCallbacks);
        }
    }


    /**
     * Builds a promo dialog whose image opens NEW_APP_URL; NEW_APP_CAN_CLOSE decides whether it
     * can be dismissed without following the link.
     */
    private void showNewAppAd(){

        final Activity activity = this;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When not cancelable, back and outside touches do nothing, so tapping the image is the
        // only way out until buttons appear.
        if (Settings.NEW_APP_CAN_CLOSE) {
            dialog.setCancelable(true);
        } else {
            dialog.setCancelable(false);
        }
        dialog.setContentView(R.layout.dialog_new_app);

        ImageView ad = dialog.findViewById(R.id.ad);

        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToURL = new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.NEW_APP_URL));
                // NEW_TASK lets the viewer for the URL open in its own task.
                goToURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(goToURL);
                dialog.dismiss();
            }
        });

        // The image URL is URL-decoded before loading; the close and accept buttons are revealed
        // in the callback, which runs whether or not the image loaded, and only when closing is
        // allowed.
        Ion.with(ad)
                .load(Strings.urlDecode(Settings.NEW_APP_IMAGE_URL))
                .setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView imageView) {
                        if (Settings.NEW_APP_CAN_CLOSE) {
                            Button deny_btn = dialog.findViewById(R.id.btn_close);
                            deny_btn.setVisibility(View.VISIBLE);
                            deny_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            Button accept_btn = dialog.findViewById(R.id.btn_accept);
                            accept_btn.setVisibility(View.VISIBLE);
                            accept_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent goToURL = new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.NEW_APP_URL));
                                    goToURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(goToURL);
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                });
        // Shown right away, before the image arrives.
        dialog.show();
    }

    @Override
    public void onPause() {
        if (webview != null) {
            // Forwarded before super.onPause, while onResume forwards after super.onResume.
            webview.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webview != null) {
            webview.onResume();
        }
    }

    @Override
    public void onDestroy() {

        if (webview != null) {
            // The webview is destroyed before the superclass tears the activity down.
            webview.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Back never exits directly; it opens a non-cancelable confirmation, where "no" only dismisses
     * and "yes" finishes the activity.
     */
    @Override
    public void onBackPressed() {
        final Activity activity = this;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_exit);
        Button no_btn = dialog.findViewById(R.id.btn_close);
        // Button and message texts are looked up by key through Strings.getString.
        no_btn.setText(Strings.getString(this, "no"));
        no_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView exit_message = dialog.findViewById(R.id.text_dialog);
        exit_message.setText(Strings.getString(this, "exit_message"));
        Button yes_btn = dialog.findViewById(R.id.btn_exit);
        yes_btn.setText(Strings.getString(this, "yes"));
        yes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        dialog.show();
    }

    /**
     * Online means an active network exists and reports connected; a null active network counts as
     * offline.
     */
    private boolean isInternetOn() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Non-cancelable, so the only exit is Try Again.
     */
    private void noConnectionDialog(){
        final Activity activity = this;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_connection);
        TextView textView = dialog.findViewById(R.id.message);
        // These texts are fixed literals, unlike the exit dialog's keyed strings.
        textView.setText("This app needs internet to run properly.");
        Button try_again_btn = dialog.findViewById(R.id.btn_ok);
        try_again_btn.setText("Try Again");
        try_again_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While still offline the tap does nothing; once online, a fresh StartActivity
                // replaces this one, so the config fetch and loading run again from onCreate.
                if(isInternetOn()){
                    dialog.dismiss();
                    Intent intent = new Intent(activity, StartActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        dialog.show();
    }



}
