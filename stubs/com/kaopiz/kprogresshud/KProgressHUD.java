// Stand-in for KProgressHUD, which no registry here serves: the two calls the app makes, an
// indeterminate progress dialog shown and dismissed on the UI thread, whatever thread asks.
package com.kaopiz.kprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

public class KProgressHUD {
    static Dialog dialog;

    public static void showOnUniThread(Activity activity) {
        activity.runOnUiThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new Dialog(activity);
            dialog.setContentView(new ProgressBar(activity));
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    public static void dismissStatic(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        });
    }
}
