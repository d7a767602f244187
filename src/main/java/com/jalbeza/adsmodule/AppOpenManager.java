/*
 * Shows a cached app-open full-screen ad, driven by activity lifecycle callbacks. When an activity
 * stops, an ad load is scheduled one second later, and a loaded ad counts as usable for four
 * hours. When an activity is destroyed, the cached ad is shown if none is showing and more than
 * ten minutes have passed since the last show, whose time is kept in shared preferences. The SDK
 * is initialized at most once: in the constructor when the config flag is off, otherwise after
 * consent allows ads. The loaded ad, its load time and the showing flag are shared by the load
 * callback, the show path and the content callbacks.
 */
package com.jalbeza.adsmodule;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "AppOpenManager";
    private AppOpenAd appOpenAd = null;
    /**
     * Static, so it is shared by every instance; it becomes true only once the ad is actually on
     * screen and false again on dismissal.
     */
    private static boolean isShowingAd = false;
    /**
     * Epoch milliseconds of the last successful load, used only together with a non-null
     * appOpenAd.
     */
    private long loadTime = 0;
    /**
     * Both the constructor path and the consent paths call initializeMobileAdsSdk, so this flag
     * keeps MobileAds.initialize to one call per instance.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    public AppOpenManager(Application application) {
        // When the flag is false the SDK starts right away; otherwise initialization waits for the
        // consent check in onActivityCreated.
        if(!AdsUtil.getBoolConfigValue(application, "GOOGLE_UMP"))
            initializeMobileAdsSdk(application);
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * For example, 4 hours is 14,400,000 ms, so an ad loaded 14,400,001 ms ago counts as expired.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public boolean isAdAvailable() {
        // An expired ad stays referenced but reports unavailable, which lets fetchOpenAd load a
        // replacement.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }
    public void fetchOpenAd(Activity activity) {
        if (isAdAvailable()) {
            return;
        }

        final String openId = (String) AdsUtil.getBuildConfigValue(activity, "ADMOB_OPEN_ID");

        // Without a configured ad unit id nothing is loaded.
        if(openId == null) return;

        AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
            }

            // Failures are ignored and appOpenAd keeps its previous value, so the next activity
            // stop tries again.
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {}
        };
        // The load runs 1000 ms later on the decor view's message queue rather than immediately.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppOpenAd.load(
                        activity, openId, getAdRequest(),
                        loadCallback);
            }
        }, 1000);

    }

    private void initializeMobileAdsSdk(Context context) {
        // getAndSet checks and marks in one atomic step.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(context);
    }


    public void showAdIfAvailable(Activity activity) {

        SharedPreferences sharedPref = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // A missing key yields 0, which is treated as never shown.
        long last_ad_time = sharedPref.getLong("last_open_ad_time", 0);
        boolean permit_ad;
        if (last_ad_time > 0)
            permit_ad = (System.currentTimeMillis() - last_ad_time) > 10 * 60 * 1000;
        else
            //last_ad_time = 0 means the app starting fresh for the first time
            permit_ad = true;

        // Show the loaded ad if none is showing and at least ten minutes passed since the last one.
        if (!isShowingAd && isAdAvailable() && permit_ad) {
            // The time is stored before show() is called, so the cooldown starts even if showing
            // then fails.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("last_open_ad_time", System.currentTimeMillis());
            editor.apply();

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowingAd = false;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {}

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(activity);
        }
    }

    private ConsentInformation consentInformation;
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        // Built with no test options, so it adds no debug geography or test devices.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                .build();

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    // Runs after the consent info update succeeds; the form appears only when
                    // consent is required.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            activity,
                            loadAndShowError -> {
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w("acmeapps", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }
                                // Consent has been gathered.
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk(activity);
                                }
                            }
                    );
                },
                formError ->
                        Log.w("acmeapps", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()))
        );


        // Checked right away with consent from an earlier session, so ads can start without
        // waiting for the async update; the atomic flag prevents a second initialization.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk(activity);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {}

    @Override
    public void onActivityResumed(@NonNull Activity activity) {}

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivityStopped(@NonNull Activity activity) { fetchOpenAd(activity);}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Showing is attempted whenever an activity is destroyed.
        showAdIfAvailable(activity);
    }

}
