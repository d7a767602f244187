/*
 * Shows a banner ad inside a fragment and offers static helpers for interstitial and rewarded
 * interstitial ads from the Google Mobile Ads SDK. Each ad unit ID is read from a BuildConfig
 * field through AdsUtil.getBuildConfigValue, and a null ID means no request is made. The rewarded
 * ad must first be loaded into the shared static field by loadRewardedInterstitial.
 * canShowRewardedInterstitial checks that field and a 30-minute gap kept in shared preferences,
 * and showRewardedInterstitial shows the ad and starts the next load when it closes. Interstitials
 * are loaded and shown in one step, and the banner view's pause, resume and destroy follow the
 * fragment lifecycle.
 */
package com.jalbeza.adsmodule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

/**
 * 封装AdMob的Banner广告
 */
public class AdFragment extends Fragment {
    /**
     * Banner built in onCreateView; it stays null when no banner unit ID is configured, which is
     * why each lifecycle method checks it first.
     */
    private AdView mAdView;
    private static AppOpenManager appOpenManager;

    /**
     * A public no-argument constructor is required because AdsUtil.buildAds creates this fragment
     * with Class.newInstance, and the framework recreates fragments the same way.
     */
    public AdFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * True only when an ad is loaded and either no reward time is saved (0) or at least 1800000 ms
     * have passed since it. Example: a reward saved 1,000,000 ms ago gives a difference below
     * 1,800,000, so the result is false.
     */
    public static Boolean canShowRewardedInterstitial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BIBLE", 0);
        long lastShowTime = prefs.getLong("last_rewarded_time", 0L);
        // 频率间隔 30 分钟
        boolean canShowAd = !(lastShowTime > 0 && (System.currentTimeMillis() - lastShowTime) < 1800000);
        return rewardedInterstitialAd != null && canShowAd;
    }

    /**
     * 显示激励的插屏广告
     * @param activity
     */
    public static void showRewardedInterstitial(final Activity activity) {
        // Only the null check happens here; the time gap is checked by
        // canShowRewardedInterstitial, not by this method.
        if(rewardedInterstitialAd == null) return;
        // Dismissal and a failed show both clear the static field and start a new load, so a later
        // call gets a fresh ad once it arrives.
        rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                rewardedInterstitialAd = null;
                loadRewardedInterstitial(activity);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                rewardedInterstitialAd = null;
                loadRewardedInterstitial(activity);
            }
        });
        // The time is saved only when a reward is earned, so an ad closed without a reward does
        // not start the 30-minute gap.
        rewardedInterstitialAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                SharedPreferences prefs = activity.getSharedPreferences("BIBLE", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("last_rewarded_time", System.currentTimeMillis());
                editor.apply();
            }
        });
    }

    /**
     * Written only by the load callbacks and the full-screen callbacks; null means no ad is ready
     * to show.
     */
    private static RewardedInterstitialAd rewardedInterstitialAd;
    /**
     * Loading is asynchronous, so the field is filled later in onAdLoaded. A failed load leaves it
     * null, and nothing here retries.
     */
    public static void loadRewardedInterstitial(Context context) {
        String adUnitId = (String) AdsUtil.getBuildConfigValue(context, "ADMOB_REWARDED_INTERSTITIAL_ID");
        if (adUnitId != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedInterstitialAd.load(context, adUnitId, adRequest, new RewardedInterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                    super.onAdLoaded(ad);
                    rewardedInterstitialAd = ad;
                }
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    rewardedInterstitialAd = null;
                }
            });
        }

    }


    /**
     * 显示插屏广告
     * @param activity
     * @param clazz
     */
    public static void showInterstitial(Activity activity, Class clazz) {
        // Delegates with direct set to false, so the 30-minute gap applies.
        showInterstitial(activity, false);
    }

    /**
     * 显示插屏广告
     * @param activity
     */
    public static void showInterstitial(Activity activity, Boolean direct) {
        // An ad is requested when no time is saved, when direct is true, or when at least 1800000
        // ms have passed. Example: shown 600,000 ms ago with direct false, nothing is requested;
        // with direct true, the ad loads anyway.
        SharedPreferences prefs = activity.getSharedPreferences("BIBLE", 0);
        long lastShowTime = prefs.getLong("last_interstitial_time", 0L);
        // 频率间隔 30 分钟
        if( !(lastShowTime > 0 && !direct && (System.currentTimeMillis() - lastShowTime) < 1800000)) {
            String adUnitId = (String) AdsUtil.getBuildConfigValue(activity, "INTERSTITIAL_AD_UNIT_ID");
            if(adUnitId != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // The ad is shown as soon as it loads, and only then is the time saved, so a
                // failed load leaves the gap unchanged and the next call tries again.
                InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        interstitialAd.show(activity);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("last_interstitial_time", System.currentTimeMillis());
                        editor.apply();
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                });
            }
        }
    }


    /**
     * Converts the screen width from pixels to dp for the adaptive banner. Example: 1080 px at
     * density 2.625 gives 411.43, cast to 411 dp. The fragment needs an attached activity.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * 建立广告View
     */
    private AdView createAdView(Context context, Integer useAdaptiveSize) {
        // Returns null when no banner ID is set. The value 1 selects the adaptive size and any
        // other value selects a medium rectangle. The view starts GONE and only becomes visible in
        // onAdLoaded, so an empty banner takes no space.
        String adUnitId = (String) AdsUtil.getBuildConfigValue(context, "BANNER_AD_UNIT_ID");
        if(adUnitId != null) {
            AdView adView = new AdView(context);
            adView.setAdUnitId(adUnitId);
            if(useAdaptiveSize == 1) {
                adView.setAdSize(getAdSize());
            } else {
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            }
            adView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            return adView;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When createAdView returns null, the fragment has no view.
        mAdView = createAdView(getActivity(), 1);
        return mAdView;
    }

    @Override
    public void onPause() {
        if(mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if(mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
