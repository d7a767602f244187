/*
 * Base class for the app's Robolectric tests. Before each test it nulls or zeroes static fields of
 * app and library classes through reflection; after each test it takes every activity and service
 * it started through to destroy, and stops the StubServer if one was started. Activities and
 * services must be started through its helpers (start, startNext, runStartedService,
 * createService) for controllerOf, close and the teardown to find them. The idle helpers run
 * posted work on all loopers; the rest read preferences, menus, the verse page and snackbars the
 * way the tests assert on them.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.adsmodule.AdFragment;
import com.jalbeza.adsmodule.AppOpenManager;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.MediaNotificationManager;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.util.ColorMap;
import com.jalbeza.util.TaskRunner;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the app as Robolectric does from the manifest, and puts back between tests the
 * singletons that outlive one (Robolectric keeps classes loaded across tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * The application context, set before each test and used for preferences and system services.
     */
    protected Context context;
    /**
     * Null unless startServer ran; only then does the teardown stop it and clear the proxy.
     */
    protected StubServer server;
    /**
     * Every activity controller started here, in start order; controllerOf searches it and the
     * teardown destroys its activities.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Service controllers keyed by class name, so repeated starts of one service reach one
     * instance, which gets onCreate once.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    @Before
    public void resetSingletons() {
        context = RuntimeEnvironment.getApplication();
        // Each pair names a class and one of its static fields; setting it to null drops whatever
        // a previous test left there, since the classes stay loaded between tests.
        for (Object[] field : new Object[][]{{ColorMap.class, "instance"}, {LocalBroadcastManager.class, "mInstance"},
                {BroadcastManager.class, "instance"}, {AudioPlayer.class, "globalPlayer"},
                {TaskRunner.class, "instance"}, {MediaNotificationManager.class, "mediaNotificationManager"},
                {SpeakPlayService.class, "textToSpeech"}, {SpeakPlayService.class, "bibleCode"},
                {KProgressHUD.class, "dialog"}, {VerseManager.class, "needScrollBibleCode"},
                {SearchActivity.class, "keyword"}, {AdFragment.class, "rewardedInterstitialAd"}}) {
            ReflectionHelpers.setStaticField((Class<?>) field[0], (String) field[1], null);
        }
        // Primitive fields get false or 0 instead, as reflection cannot set a primitive to null.
        ReflectionHelpers.setStaticField(SpeakPlayService.class, "isSpeaking", false);
        ReflectionHelpers.setStaticField(AppOpenManager.class, "isShowingAd", false);
        ReflectionHelpers.setStaticField(VerseManager.class, "needScrollVerseId", 0);
        // The result list is emptied in place rather than replaced.
        SearchActivity.resultList.clear();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            // Activities already ended through close are skipped, so none is destroyed twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        // Clearing the proxy properties keeps later tests' HTTP connections off the stopped
        // server's port.
        if (server != null) {
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * The stand-in server, with every host the app names pointed at it.
     */
    protected StubServer startServer() throws Exception {
        // Setting the standard http proxy properties sends the JVM's plain-http connections to
        // this server, on the port it reports, whatever host the URL names; files are served from
        // the stubs folder.
        server = new StubServer(0, new File("stubs/stubserver/files"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        // setup() takes the activity through create, start and resume to visible; the idle after
        // it runs what those callbacks posted.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    protected MainNewActivity startMain() {
        return start(MainNewActivity.class);
    }

    /**
     * Starts the activity that the last one started, the way the system would.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // Taking the next started intent consumes it; the assertion fails if none was started or
        // it targets another class, and building with that intent gives the new activity its
        // extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(expected.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    protected ActivityController<?> controllerOf(Activity activity) {
        // Matches by identity; an activity built outside these helpers fails with an
        // AssertionError.
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    /**
     * Finishes the activity as the system would: it is destroyed.
     */
    protected void close(Activity activity) {
        // finish() comes first, so the activity reports isFinishing during pause, stop and
        // destroy.
        activity.finish();
        controllerOf(activity).pause().stop().destroy();
        idle();
    }

    /**
     * Hands the service the intent that the app started it with last, as the system would,
     * creating the service on its first start.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T runStartedService() {
        // The intent is taken off the shadow application's queue of started services, and its
        // component names the class to create.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("a service was started", intent != null);
        try {
            ServiceController<T> service = createService((Class<T>) Class.forName(intent.getComponent().getClassName()));
            // Every start is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
            idle();
            return service.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Service> ServiceController<T> createService(Class<T> serviceClass) {
        // Created on first use only; later calls skip create and just return the stored
        // controller.
        ServiceController<T> service = (ServiceController<T>) services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), service);
        }
        return service;
    }

    /**
     * Runs what is due on every looper, main and background, until none has work left.
     */
    protected void idle() {
        boolean busy = true;
        // Running one looper can post work to another, so passes repeat until a whole pass finds
        // every live looper idle, stopping after 20 passes even if work remains.
        for (int round = 0; busy && round < 20; round++) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers of threads that have ended are skipped.
                if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
        }
    }

    protected void idleFor(Duration duration) {
        // Moves the main looper's clock forward by the duration, running what falls due, then
        // settles every looper; for example, 17 s carries a 16 s chapter past its end.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle();
    }

    /**
     * Runs the app's loopers until the condition holds, for work on other threads (network).
     */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 10,000,000,000 ns is a ten-second deadline; the condition is polled every 20 ms with the
        // loopers run between polls, so work posted back from network threads gets done.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.nanoTime() < end);
            Thread.sleep(20);
            idle();
        }
    }

    protected SharedPreferences prefs() {
        // Every preference the tests read or write lives in the private file named BIBLE.
        return context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
    }

    protected static void clickMenu(Activity activity, int id) {
        // The fake item carries only the id and goes straight to the activity's handler, whether
        // or not that item is visible in the menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    protected static String page(Activity activity) {
        // The HTML last passed to loadDataWithBaseURL on the verse web view.
        return shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The text of the snackbar shown last in the activity, or null.
     */
    protected static String snackbarText(Activity activity) {
        List<TextView> found = new ArrayList<>();
        // Walks the whole view tree depth-first in child order and takes the last snackbar text
        // view it meets.
        collect(activity.getWindow().getDecorView(), found);
        return found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
    }

    private static void collect(View view, List<TextView> found) {
        // Snackbar text views are recognised by the material library's id.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
