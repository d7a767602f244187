package com.jalbeza.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * The app's helpers: JalbezaUtil's, and those that read the app's BuildConfig without a context.
 */
public class Util extends JalbezaUtil {

    /**
     * The application, set by AudioLink.initApp, for the one-argument config lookups.
     */
    public static Context appContext;

    public static Object getBuildConfigValue(String key) {
        return getBuildConfigValue(appContext, key);
    }

    public static boolean getBoolConfigValue(String key) {
        return getBoolConfigValue(appContext, key);
    }

    /**
     * Creates className through its constructor taking paramType, or gives null when that fails.
     */
    public static Object createObjectWithParam(String className, Class paramType, Object param) {
        try {
            return Class.forName(className).getConstructor(paramType).newInstance(param);
        } catch (Throwable e) {
            Log.e("jalbeza", className, e);
        }
        return null;
    }

    public static View getActivityRootView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static void executeJavascript(WebView webView, String script) {
        webView.loadUrl(script);
    }

    /**
     * Calls a method declared by obj's own class, private ones included.
     */
    public static Object invokeDeclaredMethod(Object obj, String methodName, Class[] paramTypes, Object[] params) throws Exception {
        Method method = obj.getClass().getDeclaredMethod(methodName, paramTypes);
        method.setAccessible(true);
        return method.invoke(obj, params);
    }

    public static String getTextFromAssetsFile(Context context, String fileName, String charset) {
        try {
            byte[] bytes = readFileFromAssets(context, fileName);
            return bytes == null ? null : new String(bytes, charset);
        } catch (Throwable e) {
            Log.e("jalbeza", fileName, e);
        }
        return null;
    }

    /**
     * Opens the paid edition (this package with ".paid") in the store app, or its web page when no
     * store app takes the link.
     */
    public static void goPaidVersion(Activity activity) {
        String paidPackage = activity.getPackageName() + ".paid";
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + paidPackage)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + paidPackage)));
        }
    }

    /**
     * The string resource of that name, or null when the app has none.
     */
    public static String getStringByIdName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /**
     * A random id made on first use and kept in the preferences.
     */
    public static String getDeviceUUID(Context context) {
        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String uuid = pref.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    public static void logException(Context context, String message, Throwable e) {
        Log.e("jalbeza", message, e);
        HttpUtil.reportException(context, message, e);
    }

    /**
     * Sends the file at uri with a mail app or any other that takes it; to may be null.
     */
    public static void sendEmailWithAttachments(Context context, String to, String subject, String message, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/mpeg");
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Asks for the permission only on SDK versions minSdk to maxSdk, and only when it is missing.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode, int minSdk, int maxSdk) {
        if (activity != null && Build.VERSION.SDK_INT >= minSdk && Build.VERSION.SDK_INT <= maxSdk
                && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static Activity getActivityFromView(View view) {
        return getActivityFromContext(view.getContext());
    }

    public static Activity getActivityFromContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * true when the file starts as an MP3 does: an ID3 tag or an MPEG audio frame.
     */
    public static boolean isMp3File(String filePath, String fileName) {
        byte[] head = readHead(filePath, fileName);
        return head[0] == 'I' && head[1] == 'D' && head[2] == '3'
                || (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0;
    }

    public static boolean isZipFile(String filePath, String fileName) {
        byte[] head = readHead(filePath, fileName);
        return head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
    }

    static byte[] readHead(String filePath, String fileName) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(filePath + "/" + fileName)) {
            in.read(head);
        } catch (Throwable e) {
            Log.e("jalbeza", fileName, e);
        }
        return head;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static float convertDp2Px(Context context, float dp) {
        return dp * getScreenDensity(context);
    }

    /**
     * isLong shows it long whatever duration says.
     */
    public static void toastOnUiThread(Activity activity, String message, boolean isLong, int duration) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, isLong ? Toast.LENGTH_LONG : duration).show());
    }

    public static void toastOnUiThread(Activity activity, int messageId, boolean isLong, int duration) {
        toastOnUiThread(activity, activity.getString(messageId), isLong, duration);
    }

    /**
     * Without a view the snackbar goes to the activity's content.
     */
    public static void snackOnUiThread(Activity activity, View view, String message, boolean isLong, int duration) {
        activity.runOnUiThread(() -> Snackbar.make(view == null ? getActivityRootView(activity) : view, message,
                isLong ? Snackbar.LENGTH_LONG : duration).show());
    }
}
