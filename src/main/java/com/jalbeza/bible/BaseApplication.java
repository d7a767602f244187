/*
 * Runs application start-up: it initialises AudioLink, runs the Amazon setup when the IS_AMAZON
 * config flag is set, and registers an app-open ad manager for activity lifecycle callbacks. Both
 * optional modules are reached by class name through Util reflection, so this class has no
 * compile-time reference to them.
 */
package com.jalbeza.bible;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.util.Util;

public class BaseApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        AudioLink.initApp(this);

        if (Util.getBoolConfigValue("IS_AMAZON")) {
            Util.invokeStaticMethod("initAmazon", "com.jalbeza.amazon.AmazonUtil", new Class[]{Context.class}, new Object[]{this});
        }

        // The created object is cast to ActivityLifecycleCallbacks, so the named class must
        // implement that interface.
        Object appOpenManager = Util.createObjectWithParam("com.jalbeza.adsmodule.AppOpenManager", Application.class, this);
        registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks)appOpenManager);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
