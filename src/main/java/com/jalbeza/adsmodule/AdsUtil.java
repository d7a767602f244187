/*
 * Adds the banner fragment to an activity and reads the host app's BuildConfig fields, both
 * through reflection. buildAds uses a fixed fragment tag, so the fragment is not added twice, and
 * the ad code gets its unit IDs and flags from getBuildConfigValue.
 */
package com.jalbeza.adsmodule;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

public class AdsUtil {

    /**
     * The tag lookup skips creation when a fragment with this tag is already present. viewId is
     * the container the fragment is added to.
     */
    public static void buildAds(FragmentActivity that, Integer viewId) {
        FragmentManager fragmentManager = that.getSupportFragmentManager();
        Fragment adFragmentObj = fragmentManager.findFragmentByTag("adFragmentTag");
        if(adFragmentObj == null) {
            String adViewClassName = "com.jalbeza.adsmodule.AdFragment";
            adFragmentObj = (Fragment) createNewObject(adViewClassName);
            if(adFragmentObj != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(viewId, adFragmentObj, "adFragmentTag");
                transaction.commit();
            }
        }
    }

    /**
     * Returns null on any failure, such as an unknown class or no public no-argument constructor,
     * and logs the error.
     */
    public static Object createNewObject(String clazz) {
        Object obj = null;
        try {
            Class objectClass = Class.forName(clazz);
            if(objectClass != null) {
                obj = objectClass.newInstance();
            }
        } catch (Throwable throwable) {
            Log.e("jalbeza", throwable.getMessage(), throwable);
        }
        return obj;
    }

    /**
     * Reads a public field of the app's BuildConfig class, whose package is
     * given by the build_config_package string resource.
     */
    public static Object getBuildConfigValue(Context context, String name) {

        // The BuildConfig package comes from the build_config_package string resource, not from
        // the application ID. Names are matched ignoring case, the first public field that matches
        // is read as a static field, and any failure is logged and returns null.
        try {
            Resources res = context.getResources();
            String packageId = res.getString(res.getIdentifier("build_config_package", "string", context.getPackageName()));
            Class<?> clazz = Class.forName(packageId + ".BuildConfig");
            Field[] fields = clazz.getFields();
            for (int i = 0; fields != null && i < fields.length; i++) {
                Field field = fields[i];
                if (name.equalsIgnoreCase(field.getName())) {
                    return field.get(null);
                }
            }
        } catch (Throwable t) {
            Log.e(AdsUtil.class.getName(), "getBuildConfigValue:" + name, t);
        }
        return null;
    }


    /**
     * Returns false when the field is missing. A value that is not a Boolean makes the cast throw
     * ClassCastException.
     */
    public static boolean getBoolConfigValue(Context context, String name) {
        Object value = getBuildConfigValue(context, name);
        if (value != null) {
            return (Boolean) value;
        }
        return false;
    }

}
