/*
 * Sends small form posts to the app's server without waiting for them. Each public method starts a
 * form and hands it to post, which builds the address from the SERVER_URL string resource and the
 * path, adds the package name and the device id, and enqueues the call on a new OkHttp client. A
 * failure while building or sending the request is only logged.
 */
package com.jalbeza.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reports to the app's server (string SERVER_URL). Both posts are sent in the background and
 * their answers are not read.
 */
public class HttpUtil {

    public static void reportException(Context context, String message, Throwable e) {
        // String.valueOf turns a null message into the text null, so the form still gets a value;
        // the stack trace goes as plain text.
        post(context, "/report/exception", new FormBody.Builder()
                .add("message", String.valueOf(message))
                .add("exception", Log.getStackTraceString(e)));
    }

    public static void postSearchKeyword(Context context, String keyword) {
        post(context, "/report/search", new FormBody.Builder().add("keyword", keyword));
    }

    static void post(Context context, String path, FormBody.Builder form) {
        try {
            String app = context.getPackageName();
            // getIdentifier gives 0 when the app has no SERVER_URL string; getString then throws,
            // and the catch below logs it, so nothing is sent.
            String url = context.getString(context.getResources().getIdentifier("SERVER_URL", "string", app)) + path;
            // getDeviceUUID makes and stores a random id on first use, so every report from one
            // install carries the same device_id.
            RequestBody body = form.add("app", app).add("device_id", Util.getDeviceUUID(context)).build();
            new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e("jalbeza", path, e);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    // The answer is never read; closing it releases the connection.
                    response.close();
                }
            });
        } catch (Throwable t) {
            Log.e("jalbeza", path, t);
        }
    }
}
