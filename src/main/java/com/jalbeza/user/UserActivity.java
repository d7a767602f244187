/*
 * Shows the signed-in user's email and nickname and lets the user rename, change the password,
 * sign out or delete the account. Each of these actions is an HTTP call to a server whose base
 * address comes from the SERVER_URL string resource. Every request carries the cookie strings
 * stored under "cookie" in the "BIBLE" preferences. A reply counts as success only when both the
 * HTTP status and the JSON "code" (or "Code") field are 200. The static getUserFromServer is the
 * entry point: it fetches the profile, then either starts this activity with "email" and
 * "nickname" extras or opens LoginActivity.
 */
package com.jalbeza.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.user.ui.login.LoginActivity;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * All network work is asynchronous through OkHttp, whose callbacks run off the main thread, so
 * every UI effect inside them goes through Util.toastOnUiThread or runOnUiThread.
 */
public class UserActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate so the base class's onCreate already sees this value
        // when it runs.
        isMaterial = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setSupportActionBar(findViewById(R.id.toolbar));

        // getUserFromServer fills these extras; if the screen is started without them,
        // getStringExtra returns null and the TextViews show empty text.
        String email = getIntent().getStringExtra("email");
        String nickname = getIntent().getStringExtra("nickname");
        TextView textView = findViewById(R.id.tv_email);
        textView.setText(email);
        // tv_username is also where changeNickname reads the current name from and where
        // saveNickname writes the new one, so it holds the name last confirmed by the server.
        textView = findViewById(R.id.tv_username);
        textView.setText(nickname);

        Button btn = findViewById(R.id.btn_username);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeNickname();
            }
        });

        btn = findViewById(R.id.btn_password);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        btn = findViewById(R.id.btn_signout);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit();
            }
        });

        // The clicked view's context is handed to deleteAccount, which builds its confirmation
        // dialog on it.
        View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount(v.getContext());
            }
        };

        findViewById(R.id.btn_delete_account).setOnClickListener(deleteListener);
    }

    /**
     * First of two steps: nothing is sent to the server until the user presses OK, which calls
     * deleteAccountConfirm.
     */
    void deleteAccount(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setTitle(R.string.delete_account_title);
        builder.setMessage(R.string.delete_account_content);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAccountConfirm(ctx);
            }
        });
        // A null listener makes Cancel simply close the dialog; setCancelable(true) also lets back
        // or an outside touch dismiss it without deleting.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Posts an empty form, so the server can identify the account only from the cookies attached
     * below.
     */
    void deleteAccountConfirm(Context ctx) {
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        // The URL resource is looked up by name at runtime; if no SERVER_URL string exists the id
        // is 0 and getString throws Resources.NotFoundException before any request is made.
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName()));
        url += "/profile/delete_account";

        FormBody body = new FormBody.Builder()
                .build();

        Request.Builder rb = new Request.Builder()
                .url(url)
                .post(body);
        SharedPreferences prefs = getSharedPreferences("BIBLE", MODE_PRIVATE);
        // getStringSet returns null when nothing was ever saved. addHeader appends rather than
        // replaces, so a set of two cookie strings yields two separate Cookie headers.
        Set<String> cks = prefs.getStringSet("cookie", null);
        if (cks != null && !cks.isEmpty()) {
            for (String ck : cks) {
                rb.addHeader("Cookie", ck);
            }
        }
        // The progress HUD goes up before the call is queued, and each callback dismisses it as
        // its first step, so it is cleared on every outcome.
        KProgressHUD.showOnUniThread(this);
        client.newCall(rb.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic(UserActivity.this);
                // The error text is the delete_account_error string followed directly by the
                // exception message.
                String errMsg = getResources().getString(R.string.delete_account_error) + e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, errMsg, false, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic(UserActivity.this);
                int code = response.code();
                if (code == 200 && response.body() != null) {
                    // string() reads the whole body and closes it, so the body can be read only
                    // once here.
                    String json = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(json);
                        // The lowercase key wins when present. optString turns a numeric 200 into
                        // "200", so {"Code":200} also succeeds. With neither key, optString yields
                        // "" and the else branch runs.
                        String rccode = obj.has("code") ? obj.optString("code") : obj.optString("Code");
                        if ("200".equalsIgnoreCase(rccode)) {
                            Util.toastOnUiThread(UserActivity.this, "Delete account OK", true, Toast.LENGTH_LONG);
                            // Dropping the stored cookie means a later getUserFromServer finds no
                            // "cookie" key and goes straight to LoginActivity.
                            SharedPreferences.Editor et = getSharedPreferences("BIBLE", MODE_PRIVATE).edit();
                            et.remove("cookie");
                            et.apply();
                            finish();
                        } else {
                            // A reply without "msg" or "Msg" gives an empty message, so the toast
                            // shows just the error string and a colon.
                            String msg = obj.has("msg") ? obj.optString("msg") : obj.optString("Msg");
                            msg = getResources().getString(R.string.error) + ":" + msg;
                            Util.toastOnUiThread(UserActivity.this, msg, false, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String errMsg = getResources().getString(R.string.error) + ":" + e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, errMsg, false, Toast.LENGTH_LONG);
                    }
                } else {
                    // The body is not read on this path, so the response is closed explicitly to
                    // release the connection.
                    response.close();
                    // For example, an HTTP 401 produces the server_error text followed by ":401".
                    String msg = getResources().getString(R.string.server_error) + ":" + code;
                    Util.toastOnUiThread(UserActivity.this, msg, false, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * The dialog is created before the buttons are wired so their listeners can capture it. Its
     * own Save and Cancel buttons from the edit_nickname layout replace the builder's standard
     * buttons.
     */
    void changeNickname() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.edit_nickname, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final androidx.appcompat.app.AlertDialog alert = builder.create();
        final EditText et = dialogView.findViewById(R.id.et_nickname);
        TextView nicknameView = findViewById(R.id.tv_username);
        // The edit box is prefilled with the name currently shown on screen.
        String nickname = nicknameView.getText().toString();
        if (nickname != null) {
            et.setText(nickname);
        }
        Button btcancel = dialogView.findViewById(R.id.note_cancel);
        Button btn = dialogView.findViewById(R.id.note_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a whitespace-only entry has length 0, so it triggers the snackbar
                // and the dialog stays open without a request.
                String name = et.getText().toString().trim();
                if (name.length() > 0) {
                    saveNickname(name, alert);
                } else {
                    Snackbar.make(v, R.string.enter_name_tips, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        btcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.setView(dialogView);
        alert.show();
    }

    /**
     * Sends the trimmed name as the "Nickname" form field. The dialog is passed in so it closes
     * only after the server confirms.
     */
    void saveNickname(final String nickname, final androidx.appcompat.app.AlertDialog alert) {
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName()));
        url += "/profile/update_nickname";

        FormBody body = new FormBody.Builder()
                .add("Nickname", nickname)
                .build();

        Request.Builder rb = new Request.Builder()
                .url(url)
                .post(body);
        SharedPreferences prefs = getSharedPreferences("BIBLE", MODE_PRIVATE);
        Set<String> cks = prefs.getStringSet("cookie", null);
        if (cks != null && !cks.isEmpty()) {
            for (String ck : cks) {
                rb.addHeader("Cookie", ck);
            }
        }
        KProgressHUD.showOnUniThread(this);
        client.newCall(rb.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic(UserActivity.this);
                String errMsg = getResources().getString(R.string.edit_name_error) + ":" + e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, errMsg, false, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic(UserActivity.this);
                int code = response.code();
                if (code == 200 && response.body() != null) {
                    // Parsing follows the same rules as in deleteAccountConfirm: HTTP 200 plus a
                    // JSON "code" or "Code" of "200".
                    String json = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(json);
                        String rccode = obj.has("code") ? obj.optString("code") : obj.optString("Code");
                        if ("200".equalsIgnoreCase(rccode)) {
                            Util.toastOnUiThread(UserActivity.this, R.string.save_ok, false, Toast.LENGTH_LONG);
                            // On any failure the dialog stays open with the typed name so the user
                            // can retry.
                            alert.dismiss();
                            // The TextView is updated through runOnUiThread because this callback
                            // runs on an OkHttp thread, and views may only be touched on the main
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView nicknameView = findViewById(R.id.tv_username);
                                    nicknameView.setText(nickname);
                                }
                            });
                        } else {
                            String msg = obj.has("msg") ? obj.optString("msg") : obj.optString("Msg");
                            msg = getResources().getString(R.string.error) + ":" + msg;
                            Util.toastOnUiThread(UserActivity.this, msg, false, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String errMsg = getResources().getString(R.string.error) + ":" + e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, errMsg, false, Toast.LENGTH_LONG);
                    }
                } else {
                    response.close();
                    String msg = getResources().getString(R.string.server_error) + ":" + code;
                    Util.toastOnUiThread(UserActivity.this, msg, false, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Unlike the nickname dialog, the password fields start empty; Save hands the whole dialog to
     * savePassword, which reads both fields itself.
     */
    void changePassword() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.edit_password, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final androidx.appcompat.app.AlertDialog alert = builder.create();
        Button btcancel = dialogView.findViewById(R.id.note_cancel);
        Button btn = dialogView.findViewById(R.id.note_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword(alert);
            }
        });
        btcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.setView(dialogView);
        alert.show();
    }

    void savePassword(final androidx.appcompat.app.AlertDialog alert) {
        // alert.findViewById finds these fields because the dialog was shown with dialogView as
        // its content.
        EditText passwordEdit = alert.findViewById(R.id.et_password);
        EditText oldPasswordEdit = alert.findViewById(R.id.et_password_old);
        // Both values are trimmed, so " secret " and "secret" produce the same digest. If either
        // field is empty after trimming, a toast is shown and no request is sent.
        String pwold = oldPasswordEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (pwold.isEmpty() || password.isEmpty()) {
            Util.toastOnUiThread(this, getResources().getString(R.string.enter_password_tips), true, Toast.LENGTH_LONG);
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName()));
        url += "/profile/update_password";
        // Both passwords go out as hex-encoded MD5 digests rather than the typed text: the 16-byte
        // digest becomes a 32-character lowercase hex string.
        String pwd = new String(
                Hex.encodeHex(DigestUtils.md5(password))
        );
        String oldpwmd5 = new String(
                Hex.encodeHex(DigestUtils.md5(pwold))
        );
        // Password2 carries the same digest as Password because the dialog has only one field for
        // the new password.
        FormBody body = new FormBody.Builder()
                .add("Password", pwd)
                .add("OldPassword", oldpwmd5)
                .add("Password2", pwd)
                .build();

        Request.Builder rb = new Request.Builder()
                .url(url)
                .post(body);
        SharedPreferences prefs = getSharedPreferences("BIBLE", MODE_PRIVATE);
        Set<String> cks = prefs.getStringSet("cookie", null);
        if (cks != null && !cks.isEmpty()) {
            for (String ck : cks) {
                rb.addHeader("Cookie", ck);
            }
        }
        KProgressHUD.showOnUniThread(this);
        client.newCall(rb.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic(UserActivity.this);
                String errMsg = getResources().getString(R.string.edit_password_error) + ":" + e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, errMsg, false, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic(UserActivity.this);
                int code = response.code();
                if (code == 200 && response.body() != null) {
                    String json = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(json);
                        String rccode = obj.has("code") ? obj.optString("code") : obj.optString("Code");
                        if ("200".equalsIgnoreCase(rccode)) {
                            // The dialog closes only on this success path; on errors it stays open
                            // with the entered values.
                            String msg = getResources().getString(R.string.update_password_ok);
                            Util.toastOnUiThread(UserActivity.this, msg, false, Toast.LENGTH_LONG);
                            alert.dismiss();
                        } else {
                            String msg = obj.has("msg") ? obj.optString("msg") : obj.optString("Msg");
                            msg = getResources().getString(R.string.error) + ":" + msg;
                            Util.toastOnUiThread(UserActivity.this, msg, false, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String errMsg = getResources().getString(R.string.error) + ":" + e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, errMsg, false, Toast.LENGTH_LONG);
                    }
                } else {
                    response.close();
                    String msg = getResources().getString(R.string.server_error) + ":" + code;
                    Util.toastOnUiThread(UserActivity.this, msg, false, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Sign-out is a plain GET, since no method is set on the builder. Here the HUD is shown before
     * the request is built, and each callback dismisses it first.
     */
    void quit() {
        KProgressHUD.showOnUniThread(this);
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName()));
        url += "/user/sign_out";
        Request.Builder rb = new Request.Builder()
                .url(url);
        Set<String> cks = getSharedPreferences("BIBLE", MODE_PRIVATE).getStringSet("cookie", null);
        if (cks != null && !cks.isEmpty()) {
            for (String ck : cks) {
                rb.addHeader("Cookie", ck);
            }
        }
        client.newCall(rb.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic(UserActivity.this);
                String errMsg = getResources().getString(R.string.sign_out_error) + ":" + e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, errMsg, true, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic(UserActivity.this);
                int code = response.code();
                if (code == 200 && response.body() != null) {
                    String json = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(json);
                        String rccode = obj.has("code") ? obj.optString("code") : obj.optString("Code");
                        // The stored cookie is removed only when the server confirms. After a
                        // network, HTTP or parse failure, the local session is kept and the screen
                        // stays open.
                        if ("200".equalsIgnoreCase(rccode)) {
                            SharedPreferences.Editor et = getSharedPreferences("BIBLE", MODE_PRIVATE).edit();
                            et.remove("cookie");
                            et.apply();
                            // Closing the screen returns to whatever activity started it.
                            finish();
                        } else {
                            String msg = obj.has("msg") ? obj.optString("msg") : obj.optString("Msg");
                            msg = getResources().getString(R.string.error) + ":" + msg;
                            Util.toastOnUiThread(UserActivity.this, msg, true, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String errMsg = getResources().getString(R.string.error) + ":" + e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, errMsg, false, Toast.LENGTH_LONG);
                    }
                } else {
                    response.close();
                    String msg = getResources().getString(R.string.server_error) + ":" + code;
                    Util.toastOnUiThread(UserActivity.this, msg, false, Toast.LENGTH_LONG);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu_setting menu is shared resource; only its back item is handled here, and every
        // other item falls through to the superclass.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so other screens can open the profile. It takes the calling Activity because that
     * activity hosts the HUD, the toasts and the started intents.
     */
    public static void getUserFromServer(final Activity context) {
        SharedPreferences prefs = context.getSharedPreferences("BIBLE", MODE_PRIVATE);
        String user = prefs.getString("User", null);
        // Both keys must exist. contains checks only that a "cookie" key is present, so an empty
        // stored set still passes and the request goes out with no Cookie header.
        if (user == null || !prefs.contains("cookie")) {
            context.startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        KProgressHUD.showOnUniThread(context);
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        String url = context.getString(context.getResources().getIdentifier("SERVER_URL", "string", context.getPackageName()));
        // The json=1 query parameter is part of the profile URL sent to the server.
        url += "/user/profile?json=1";

        Request.Builder rb = new Request.Builder()
                .url(url);
        Set<String> cks = prefs.getStringSet("cookie", null);
        if (cks != null && !cks.isEmpty()) {
            for (String ck : cks) {
                rb.addHeader("Cookie", ck);
            }
        }
        // Unlike the instance methods, these callbacks refer to the passed context, not to a
        // UserActivity instance.
        client.newCall(rb.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic(context);
                Log.e("jalbeza", "get user profile error", e);
                String errMsg = context.getResources().getString(R.string.get_profile_error) + ":" + e.getLocalizedMessage();
                Util.toastOnUiThread(context, errMsg, false, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic(context);
                int code = response.code();
                if (code == 200 && response.body() != null) {
                    String json = response.body().string();
                    try {
                        JSONObject obj = new JSONObject(json);
                        String rccode = obj.has("code") ? obj.optString("code") : obj.optString("Code");
                        if ("200".equalsIgnoreCase(rccode)) {
                            // The extra names match exactly what onCreate reads. Lowercase JSON
                            // keys are preferred, with capitalised ones as the fallback; a missing
                            // key gives an empty string.
                            Intent intent = new Intent(context, UserActivity.class);
                            String email = obj.has("email") ? obj.optString("email") : obj.optString("Email");
                            intent.putExtra("email", email);
                            String nickname = obj.has("nickname") ? obj.optString("nickname") : obj.optString("Nickname");
                            intent.putExtra("nickname", nickname);
                            context.startActivity(intent);
                        } else {
                            String msg = obj.has("msg") ? obj.optString("msg") : obj.optString("Msg");
                            msg = context.getResources().getString(R.string.error) + ":" + msg;
                            Util.toastOnUiThread(context, msg, false, Toast.LENGTH_LONG);
                            Intent intent = new Intent(context, LoginActivity.class);
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        // The raw body is logged under the "jalbeza" tag with the exception, so a
                        // malformed reply can be inspected in the log.
                        Log.e("jalbeza", json, e);
                        String errMsg = context.getResources().getString(R.string.error) + ":" + e.getLocalizedMessage();
                        Util.toastOnUiThread(context, errMsg, false, Toast.LENGTH_LONG);
                    }
                } else {
                    // Closing here frees the connection because the body was never consumed on
                    // this path.
                    response.close();
                    String msg = context.getResources().getString(R.string.server_error) + ":" + code;
                    Util.toastOnUiThread(context, msg, false, Toast.LENGTH_LONG);
                }
            }
        });
    }
}
