/*
 * Applies the theme chosen by ColorMap before the activity is created, and recreates the activity
 * whenever ColorMap reports a theme change. It also installs a process-wide crash handler. On an
 * uncaught exception the handler puts the stored first and second bible codes, the stack trace and
 * device details into an email draft, opens the draft, and then ends the process. Subclasses
 * choose between the Material themes and the ColorMap theme through isMaterial, which must already
 * be set when this onCreate runs.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbeza.util.ColorMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    protected ColorMap colorMap;
    protected boolean isMaterial; //set true then make the theme material light. Otherwise custom theme

    protected ColorMap.OnThemeColorChangeListener onThemeColorChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView();
        colorMap = ColorMap.getInstance(this);
        // setTheme only affects views created after it, so it runs before super.onCreate and
        // before any setContentView in subclasses.
        updateTheme(colorMap, isMaterial);
        super.onCreate(savedInstanceState);

        // A theme change reapplies the theme and recreates the activity, because views already
        // inflated keep their old styling.
        onThemeColorChangeListener = themeId -> {
            updateTheme(colorMap, isMaterial);
            recreate();
        };
        colorMap.addOnThemeColorChangeListener(onThemeColorChangeListener);

        // The default handler is global to the process. Each activity's onCreate replaces it, so
        // the most recently created activity handles any crash.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                BaseActivity.this.handleUncaughtException(thread, ex);
            }
        });
    }

    void updateTheme(ColorMap colorMap, boolean isMaterial) {
        if (isMaterial) {
            // In material mode, only AppTheme_Light maps to the light Material theme; every other
            // ColorMap theme maps to MaterialTheme.
            if (colorMap.getAppThemeResource() == R.style.AppTheme_Light) {
                setTheme(R.style.MaterialLightTheme);
            } else {
                setTheme(R.style.MaterialTheme);
            }
        } else {
            setTheme(colorMap.getAppThemeResource());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops ColorMap from calling recreate on a destroyed activity and
        // from keeping a reference to it.
        colorMap.removeOnThemeColorChangeListener(onThemeColorChangeListener);
    }

    /**
     * The email activity is started first so the mail app can open after killProcess and
     * System.exit have ended this process.
     */
    private void handleUncaughtException(Thread thread, Throwable e) {
        SharedPreferences preferences = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Either code is null if it was never saved, and then it appears as "null" in the report
        // text.
        String first = preferences.getString("first_bible_code", null);
        String second = preferences.getString("second_bible_code", null);
        String stackTrace = getStackTrace(null, e);

        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:developer@mail.example"));
        email.putExtra(Intent.EXTRA_SUBJECT, getPackageName() + " Crash Report");
        email.putExtra(Intent.EXTRA_TEXT, "The app crashed, but a report will be sent to developer to help fix the issue !\n\n"
                + "first:" + first + ",second:" + second + "\n\n"
                + stackTrace + "\n"
                + getPhoneInfo() + "\n\n" + "The email will be sent to app developer. Please do not remove the above content.");
        startActivity(email);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void grantPermission(Context context, Intent intent, String packageName, List<Uri> uriList) {
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
        );

    }

    /**
     * get stack trace
     *
     * @param debugMessage
     * @param throwable
     * @return
     */
    private String getStackTrace(final String debugMessage, final Throwable throwable) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // A null or empty message is skipped, so only the trace is written. The crash handler
        // always passes null.
        if (debugMessage != null && !TextUtils.isEmpty(debugMessage)) {
            printWriter.println(debugMessage);
        }
        // The trace includes the cause chain ("Caused by: ...").
        throwable.printStackTrace(printWriter);
        final String stacktraceAsString = result.toString();
        printWriter.close();
        return stacktraceAsString;
    }

    /**
     * get the phone info
     *
     * @return
     */
    public String getPhoneInfo() {
        String model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        String board = Build.BOARD;// 主板
        String brand = Build.BRAND;// android系统定制商
        String id = Build.ID;// 修订版本列表
        String manufacturer = Build.MANUFACTURER; // 硬件制造商
        String product = Build.PRODUCT;// 手机产品名

        String device = Build.DEVICE;
        String host = Build.HOST;
        String user = Build.USER; // 用户名
        String hardWare = Build.HARDWARE;//硬件名
        String display = Build.DISPLAY;
        String fingerprint = Build.FINGERPRINT;
        String serial = Build.SERIAL;

        // Returns one KEY=value pair per line, each line starting with a newline, except that
        // screen width and height share the first line.
        String info = "\nSCREEN_WIDTH=" + getResources().getDisplayMetrics().widthPixels + " SCREEN_HEIGHT=" + getResources().getDisplayMetrics().heightPixels;
        info += "\nCOUNTRY=" + Locale.getDefault().getCountry() + " LANGUAGE=" + Locale.getDefault().getLanguage();
        info += "\nMANUFACTURER=" + manufacturer;
        info += "\nPRODUCT=" + product;
        info += "\nBRAND=" + brand;
        info += "\nMODEL=" + model;
        info += "\nBOARD=" + board;
        info += "\nDEVICE=" + device;
        info += "\nFINGERPRINT=" + fingerprint;
        info += "\nHARDWARE=" + hardWare;
        info += "\nHOST=" + host;
        info += "\nDISPLAY=" + display;
        info += "\nDEVICEID=" + id;
        info += "\nUSER=" + user;
        info += "\nSERIAL=" + serial;
        info += "\nSDK_INT=" + Build.VERSION.SDK_INT;
        info += "\nANDROID_VERSION=" + androidVersion;

        info += "\nAPP_VERSION_NAME=" + BuildConfig.VERSION_NAME;

        return info;
    }
}
