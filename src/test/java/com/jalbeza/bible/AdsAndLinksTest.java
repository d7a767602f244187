/*
 * Checks the app's advertising and outbound links on a started main activity: the app-open ad
 * shown between activity closes, the banner fragment that comes and goes with the drawer, pause
 * and a purchase, the interstitial at chapter ends and the rewarded offer, the purchase dialog,
 * and the intents for the paid edition, feedback, rating, privacy policy and crash report. Each
 * test reads what the app recorded in its own preferences (last_open_ad_time,
 * last_interstitial_time, billing) through the base class, and inspects started intents and
 * snackbars through Robolectric's shadows.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdView;
import com.jalbeza.adsmodule.AdFragment;
import com.jalbeza.audio.AudioLink;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.Collections;

public class AdsAndLinksTest extends AppTestCase {

    /**
     * Null whenever the app has removed the ad fragment, which the banner test takes as its sign
     * that no banner is on screen.
     */
    static Fragment banner(MainNewActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("adFragmentTag");
    }

    @Test
    public void appOpenAdIsFetchedOnStopAndShownOnDestroyOnceInTenMinutes() {
        startMain();
        // The first close stamps no showing, even with two seconds of clock run afterwards.
        close(start(TestActivity.class));
        idleFor(Duration.ofSeconds(2));
        assertEquals(0, prefs().getLong("last_open_ad_time", 0));

        // The second close is the one that records a showing time.
        close(start(TestActivity.class));
        long shown = prefs().getLong("last_open_ad_time", 0);
        assertTrue(shown > 0);

        // Another close within seconds leaves the stamp unchanged, so a second showing so soon is
        // refused.
        close(start(TestActivity.class));
        idleFor(Duration.ofSeconds(2));
        close(start(TestActivity.class));
        assertEquals(shown, prefs().getLong("last_open_ad_time", 0));

        // Backdating the stamp by 11 × 60 × 1000 = 660,000 ms makes the last showing eleven
        // minutes old; the next close records a new time, which is at least the old one since the
        // clock only moves forward.
        prefs().edit().putLong("last_open_ad_time", shown - 11 * 60 * 1000).apply();
        close(start(TestActivity.class));
        assertTrue(prefs().getLong("last_open_ad_time", 0) >= shown);
    }

    @Test
    public void bannerGoesWhileTheDrawerIsOpenOnPauseAndAfterAPurchase() {
        MainNewActivity main = startMain();
        Fragment ad = banner(main);
        assertNotNull(ad);
        // The fragment's view sits directly in the ads_layout container and is the ad view itself.
        assertEquals(R.id.ads_layout, ((android.view.View) ad.getView().getParent()).getId());
        assertTrue(ad.getView() instanceof AdView);
        assertEquals(android.view.View.VISIBLE, ad.getView().getVisibility());

        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // The drawer opens without animation, so the removal is done by the idle that follows.
        drawer.openDrawer(Gravity.START, false);
        idle();
        assertNull(banner(main));
        drawer.closeDrawer(Gravity.START, false);
        idle();
        assertNotNull(banner(main));

        // Pausing drops the banner; with the billing flag set before resume, even an explicit
        // makeAds call leaves it out.
        controllerOf(main).pause();
        idle();
        assertNull(banner(main));
        prefs().edit().putBoolean("billing", true).apply();
        controllerOf(main).resume();
        main.makeAds();
        idle();
        assertNull(banner(main));
    }

    @Test
    public void interstitialAfterAChapterEndsAtMostEveryHalfHourAndRewardedOnTheVersionScreen() {
        // Every media source lasts 16,000 ms with no preparation delay, so 17 s of clock carries
        // playback past one chapter's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(16000, 0));
        MainNewActivity main = startMain();
        AudioTest.audioView(main, "VIETCATH").findViewById(R.id.audioPlay).performClick();
        runStartedService();
        // The first chapter end stamps an interstitial showing.
        idleFor(Duration.ofSeconds(17));
        long shown = prefs().getLong("last_interstitial_time", 0);
        assertTrue(shown > 0);
        // The next chapter ends 17 s later, too soon for another showing, so the stamp is
        // unchanged.
        idleFor(Duration.ofSeconds(17));
        assertEquals(shown, prefs().getLong("last_interstitial_time", 0));

        // The rewarded offer stays unavailable until the version screen has been opened.
        assertFalse(AdFragment.canShowRewardedInterstitial(main));
        start(BibleVersionActivity.class);
        assertTrue(AdFragment.canShowRewardedInterstitial(main));
    }

    @Test
    public void purchaseEndsUnpaidUnlessTheTestPays() throws Exception {
        MainNewActivity main = startMain();
        Toolbar toolbar = main.findViewById(R.id.toolBar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_iap).isVisible());
        // The first product in the billing list is the one the dialog shows first.
        assertEquals("remove_ads", AudioLink.billingList.get(0).get("product_id"));

        clickMenu(main, R.id.menu_iap);
        AlertDialog products = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = products.getListView();
        assertEquals("[Remove ads, Cancel]", "[" + items.getAdapter().getItem(0) + ", " + items.getAdapter().getItem(1) + "]");
        // Clicking the product tries to launch the billing flow, which fails here; the snackbar
        // reports it, the app stays unpaid and the banner stays in place.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();
        assertEquals("Launch billing flow error:remove_ads", snackbarText(main));
        assertFalse(prefs().getBoolean("billing", false));
        assertNotNull(banner(main));

        // test code, not the stand-in, makes the purchase go through
        BillingClient client = ReflectionHelpers.getStaticField(Class.forName("com.jalbeza.iabmodule.IABUtil"), "globalBillingClient");
        // The listener field of the app's static billing client is where purchase results arrive;
        // calling it with an OK result and one purchase mimics a completed purchase.
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(client, "listener");
        // The purchase carries order id GPA.1, which the app then stores as a preference key set
        // to true, next to the billing flag.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"purchaseState\":1,\"acknowledged\":false,\"purchaseToken\":\"t\"}", "");
        listener.onPurchasesUpdated(BillingResult.of(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        idle();
        assertTrue(prefs().getBoolean("billing", false));
        assertTrue(prefs().getBoolean("GPA.1", false));
        assertNull(banner(main));
    }

    @Test
    public void fullVersionOpensThePaidEditionsStorePageOrItsWebPage() {
        MainNewActivity main = startMain();
        Toolbar toolbar = main.findViewById(R.id.toolBar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_full).isVisible());
        clickMenu(main, R.id.menu_full);
        // With activity checks off, the first click records the store-app address as started.
        assertEquals("market://details?id=com.jalbeza.bible.vietnamese.catholic.paid", shadowOf(main).getNextStartedActivity().getData().toString());

        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.jalbeza.bible.vietnamese.catholic.paid");
        // Registering a browser for the web address and switching activity checks on makes the
        // store-app intent unresolvable, so the second click falls back to the web page.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser());
        shadowOf(main.getApplication()).checkActivities(true);
        clickMenu(main, R.id.menu_full);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getData());
    }

    static ResolveInfo browser() {
        // A package and class name are enough for the shadow package manager to list an activity
        // for the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        return info;
    }

    @Test
    public void feedbackRatePrivacyPolicyAndCrashReport() {
        MainNewActivity main = startMain();
        clickMenu(main, R.id.menu_feedback);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail address and subject are percent-encoded in the mailto data, and the body is
        // empty.
        assertEquals("mailto:feedback%40app-host.example?subject=%5BAndroid%5DSuggestions%20for%20Vietnamese%20catholic%20Bible&body=",
                mail.getData().toString());

        clickMenu(main, R.id.menu_rate);
        assertEquals("market://details?id=com.jalbeza.bible.vietnamese.catholic", shadowOf(main).getNextStartedActivity().getData().toString());

        clickMenu(main, R.id.privacy_policy);
        assertEquals("http://www.app-host.example/bible/privacy_policy.html", shadowOf(main).getNextStartedActivity().getData().toString());
        // With activity checks on and nothing registered for the policy page, starting it fails
        // and the app shows an error snackbar.
        shadowOf(main.getApplication()).checkActivities(true);
        clickMenu(main, R.id.privacy_policy);
        idle();
        assertTrue(snackbarText(main).startsWith("Error:"));

        // an uncaught exception opens a mail with the report, then the app ends
        shadowOf(main.getApplication()).checkActivities(false);
        // The previous manager is restored in the finally block, so later tests run under the
        // usual one.
        SecurityManager keep = System.getSecurityManager();
        // The replacement allows every permission, so putting the old manager back works, and
        // turns System.exit into a SecurityException carrying the status; the JVM keeps running
        // and the test can check for exit 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The app's default handler is called directly with a made-up exception on the current
            // thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("broken"));
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(keep);
        }
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto:developer@mail.example", report.getData().toString());
        assertEquals("com.jalbeza.bible.vietnamese.catholic Crash Report", report.getStringExtra(Intent.EXTRA_SUBJECT));
        // The report text carries both selected Bible codes and the exception's class and message.
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("first:VIETCATH,second:NAB"));
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: broken"));
        assertTrue(main.isFinishing());
    }
}
