/*
 * Launches activities with an interstitial ad placed between them at a fixed interval, and gives
 * lazy, process-wide access to a Volley request queue. onCreate initializes the ad SDK and starts
 * loading the first interstitial. Each showing or miss replaces the ad with a freshly loading one.
 */
package com.calleno.videoplayer.player.classes;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdExtendedListener;

import java.util.ArrayList;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import unnamed.VideoFolder;
import unnamed.RequestTag;

/**
 * Application that holds process-wide static state: the interstitial ad, the launch counter,
 * the scanned video lists and the Volley queue.
 */
public class HDMXPlayerMyAppClass extends Application
{
    /**
     * Created on first use by getRequestQueue.
     */
    public RequestQueue requestQueue;

    /**
     * Process-wide lists reachable through static fields; this class only creates them empty.
     */
    public static ArrayList<VideoFolder> videoFolders = new ArrayList<>();
    public static ArrayList<String> videoDurations = new ArrayList<>();
    public static ArrayList<String> videoPaths = new ArrayList<>();

    /**
     * Set in onCreate, so getInstance returns null before the Application is created.
     */
    public static HDMXPlayerMyAppClass instance;

    public static InterstitialAd interstitialAd;
    // Number of plain launches before the next ad is shown
    public static int adInterval = 5;
    /**
     * With an interval of 5, launches 1 to 5 raise the counter to 5 and start directly, launch 6
     * goes through showAdThenStart and resets it to 0, so every sixth launch tries an ad.
     */
    public static int adCounter = 0;
    public static void startActivityWithAd(Context context, Intent intent) {
        if (adCounter == adInterval) {
            showAdThenStart(context, intent);
        } else {
            adCounter++;
            try {
                // A failed start is caught and dropped with no message.
                context.startActivity(intent);
            } catch (Exception e) {
            }

        }

    }


    public static void showAdThenStart(Context context, Intent intent) {


        // Reset before showing, so the counting cycle restarts whether or not an ad is loaded.
        adCounter = 0;

        // Show the ad

        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new InterstitialAdExtendedListener() {
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // The intent starts only once the ad is dismissed, and a replacement ad begins
                    // loading first.
                    interstitialAd = createInterstitialAd(context);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onRewardedAdCompleted() {

                }

                @Override
                public void onRewardedAdServerSucceeded() {

                }

                @Override
                public void onRewardedAdServerFailed() {

                }

                @Override
                public void onInterstitialActivityDestroyed() {

                }
            });
        } else {
            // No ad was ready: a new one starts loading and the activity opens at once.
            interstitialAd = createInterstitialAd(context);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }


    }

    @Override
    public void onCreate()
    {

        super.onCreate();
        this.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE);
        // The SDK is initialized before the first interstitial is created.
        AudienceNetworkAds.initialize(this);
        interstitialAd = createInterstitialAd(getApplicationContext());
        instance = this;

    }
    public static synchronized HDMXPlayerMyAppClass getInstance()
    {
        return instance;
    }

    public static InterstitialAd createInterstitialAd(Context context) {
        InterstitialAd ad = new InterstitialAd(context, "YOUR_PLACEMENT_ID");
        // loadAd returns at once; isAdLoaded turns true only after the load finishes.
        ad.loadAd();
        return ad;

    }


    public <T> void addToRequestQueue(Request<T> req) {
        // The common tag lets every queued request be cancelled together by tag.
        req.setTag(RequestTag.DEFAULT);
        getRequestQueue().add(req);
    }


    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

}
