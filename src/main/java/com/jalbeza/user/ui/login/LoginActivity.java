/*
 * Signs a user in to the server named by the SERVER_URL string resource, with email and password
 * or with a Google account, and records the outcome in the "BIBLE" shared preferences. For a
 * password login, the button or the keyboard's Done action calls loginStart, which runs login on a
 * new thread; login checks the input, posts an MD5 hex of the password to /user/appsign, and on a
 * "200" JSON code saves cookies and flags, imports any returned notes and finishes with result
 * 200. For a Google login, googleSignin launches the Google sign-in screen, and googleLauncher's
 * callback posts the account's profile fields to /user/third and ends the same way on success.
 * forgotPassword posts an email, plus any cookies that saveUserAndCookie stored earlier, to
 * /user/forgot_password. Every request runs through an OkHttp enqueue, so its replies arrive off
 * the main thread and are shown through the Util on-UI-thread helpers.
 */
package com.jalbeza.user.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.NotesActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Registered in a field initializer, so registration happens while the activity is being
     * constructed. The Activity Result API requires a launcher to be registered before the
     * activity reaches STARTED; registering later, for example inside a click handler, would
     * throw.
     */
    ActivityResultLauncher googleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), //
            new ActivityResultCallback<ActivityResult>() {
                public void onActivityResult(ActivityResult result) {
                    // A cancelled or failed sign-in comes back as a failed task, so getResult
                    // below throws ApiException and the handler at the end of this method shows
                    // the error.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                    Activity context = LoginActivity.this;
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        // Each profile value is turned from null into "" because
                        // FormBody.Builder.add needs a non-null value. For example, an account
                        // with no photo sends photo="".
                        String name = account.getDisplayName() == null ? "" : account.getDisplayName();
                        String givenName = account.getGivenName() == null ? "" : account.getGivenName();
                        String familyName = account.getFamilyName() == null ? "" : account.getFamilyName();
                        String email = account.getEmail() == null ? "" : account.getEmail();
                        String id = account.getId() == null ? "" : account.getId();
                        String photo = account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString();

                        OkHttpClient client = new OkHttpClient();

                        // SERVER_URL is looked up by name when this runs. If the resource is
                        // absent, getIdentifier returns 0 and getString throws
                        // Resources.NotFoundException, which the ApiException catch below does not
                        // handle.
                        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName())) + "/user/third";
                        String app = getPackageName();
                        // The value sent as the password is the MD5 digest of the email: 16 bytes,
                        // hex-encoded into 32 lowercase characters.
                        String pwd = new String(Hex.encodeHex(DigestUtils.md5(email)));
                        FormBody.Builder builder = new FormBody.Builder()//
                                .add("name", name) //
                                .add("app", app) //
                                .add("password", pwd) //
                                .add("givenName", givenName) //
                                .add("familyName", familyName) //
                                .add("email", email) //
                                .add("id", id) //
                                .add("photo", photo) //
                                .add("idToken", account.getIdToken() == null ? "" : account.getIdToken()) //
                                ;

                        builder.add("type", "GOOGLE");

                        RequestBody body = builder.build();
                        Request request = new Request.Builder().url(url).post(body).build();
                        // The progress indicator is shown before the call is queued, and every
                        // callback path below dismisses it first thing.
                        KProgressHUD.showOnUniThread(LoginActivity.this);
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                KProgressHUD.dismissStatic(LoginActivity.this);
                                String error = "Google login error:" + e.getLocalizedMessage();
                                Util.snackOnUiThread(context, null, error, true, 0);
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                KProgressHUD.dismissStatic(LoginActivity.this);
                                int code = response.code();
                                // Success needs both HTTP 200 and a JSON "Code" of "200". For
                                // example, HTTP 200 with {"Code":"401","Msg":"x"} ends in the else
                                // branch and shows the error string followed by ":x".
                                if (response.body() != null && code == 200) {
                                    try {
                                        // string() reads the whole body and closes it, so it can
                                        // be called only once per response.
                                        String resp = response.body().string();
                                        JSONObject json = new JSONObject(resp);
                                        String respCode = json.optString("Code");
                                        if ("200".equalsIgnoreCase(respCode)) {
                                            // Google sign-in always passes 0 for ads, so
                                            // ads_status is stored as 0 on this path.
                                            saveUserAndCookie(response, email, 0);
                                            // The caller receives the custom result code 200, not
                                            // RESULT_OK.
                                            setResult(200);
                                            finish();
                                        } else {
                                            Log.e("acme", "Code is not 200:" + respCode);
                                            String error = getResources().getString(R.string.error) + ":" + json.optString("Msg");
                                            Util.snackOnUiThread(context, null, error, true, 0);
                                        }
                                    } catch (Exception e) {
                                        Log.e("acme", url, e);
                                        String error = "Google login error:" + e.getLocalizedMessage();
                                        Util.snackOnUiThread(context, null, error, true, 0);
                                    }
                                } else {
                                    // The body is not read on this path, so the response is closed
                                    // here to release its connection.
                                    response.close();
                                    String error = "Acme login error:" + code;
                                    Util.snackOnUiThread(context, null, error, true, 0);
                                }
                            }
                        });
                    } catch (ApiException e) {
                        // The ApiException status code indicates the detailed failure reason.
                        Log.e("acme", e.getMessage(), e);
                        String error = "Google login error:" + e.getLocalizedMessage();
                        Util.snackOnUiThread(context, null, error, true, 0);
                    }

                }
            });

    /**
     * The client id is passed to requestIdToken so the returned account carries an ID token; the
     * launcher callback sends it as idToken, or "" when it is null.
     */
    void googleSignin(String clientId) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)//
                .requestEmail()//
                .requestIdToken(clientId)//
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);

        Intent intent = client.getSignInIntent();

        googleLauncher.launch(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the value is already set during that call.
        isMaterial = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        setTitle(R.string.action_sign_in_short);

        EditText emailEditText = findViewById(R.id.email);
        EditText passwordEditText = findViewById(R.id.password);
        Button loginButton = findViewById(R.id.login);
        Button forgot_password = findViewById(R.id.fogot_password);

        // When no GOOGLE_CLIENT_ID build value exists, the whole Google sign-in layout is hidden
        // and no click listener is attached.
        Object clientId = Util.getBuildConfigValue("GOOGLE_CLIENT_ID");
        if (clientId == null) {
            findViewById(R.id.google_layout).setVisibility(View.GONE);
        } else {
            SignInButton googleButton = findViewById(R.id.default_google_sign_in_button);
            googleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleSignin(clientId.toString());
                }
            });
        }

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a login. Returning false leaves the event
                // unconsumed, so the system's default Done handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginStart(emailEditText.getText().toString(), passwordEditText.getText().toString());
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginStart(emailEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });

        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });
    }

    /**
     * The email typed in the field is used first. If the field is blank, the stored "email"
     * preference is used instead, and if that is also missing or empty, a toast appears and no
     * request is sent.
     */
    void forgotPassword() {
        SharedPreferences pref = getSharedPreferences("BIBLE", MODE_PRIVATE);

        OkHttpClient httpClient = (new OkHttpClient.Builder()).retryOnConnectionFailure(true).build();
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName())) + "/user/forgot_password";
        String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
        if (email.isEmpty()) {
            email = pref.getString("email", null);
            if (email == null || email.isEmpty()) {
                Toast.makeText(this, R.string.email_input_error, Toast.LENGTH_LONG).show();
                return;
            }
        }

        KProgressHUD.showOnUniThread(this);
        RequestBody formBody = new FormBody.Builder().add("Name", email).build();
        Request.Builder builder = new Request.Builder().url(url).post(formBody);
        // Each stored cookie string is sent as its own Cookie header, in the Set's iteration
        // order.
        Set<String> cookies = pref.getStringSet("cookie", null);
        if (cookies != null && !cookies.isEmpty()) {
            for (String cookie : cookies) {
                builder.addHeader("Cookie", cookie);
            }
        }

        Request request = builder.build();
        // email is reassigned above, so this effectively final copy is what the callback captures.
        String finalEmail = email;
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                KProgressHUD.dismissStatic(LoginActivity.this);
                String error = getResources().getString(R.string.error) + ":" + e.getLocalizedMessage();
                Util.snackOnUiThread(LoginActivity.this, null, error, true, 0);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                KProgressHUD.dismissStatic(LoginActivity.this);
                int code = response.code();
                // A non-200 status or a missing body is reported with a toast here, unlike the
                // snackbars used on the other paths.
                if (code != 200 || response.body() == null) {
                    response.close();
                    String error = getResources().getString(R.string.server_error) + ":" + code;
                    Util.toastOnUiThread(LoginActivity.this, error, true, 0);
                } else {
                    String temp = response.body().string();
                    try {
                        JSONObject json = new JSONObject(temp);
                        // On a "200" code, the message is the reset text followed directly by the
                        // email; any other code shows the error string and the server's Msg.
                        String message = "200".equalsIgnoreCase(json.optString("Code"))//
                                ? getResources().getString(R.string.reset_password_in_email) + finalEmail//
                                : (getResources().getString(R.string.error) + ":" + json.optString("Msg"));
                        Util.snackOnUiThread(LoginActivity.this, null, message, true, 0);
                    } catch (Exception e) {
                        String error = getResources().getString(R.string.error) + ":" + e.getLocalizedMessage();
                        Util.snackOnUiThread(LoginActivity.this, null, error, true, 0);
                    }
                }

            }
        });
    }

    /**
     * login runs on a new thread, not the caller's thread. Any Throwable it raises before or while
     * queuing the request is only logged together with the email, so the user sees no message for
     * it.
     */
    void loginStart(String email, String pwd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    login(email, pwd);
                } catch (Throwable t) {
                    Log.e("acme", "email:" + email, t);
                }
            }
        }).start();
    }

    /**
     * Both checks must pass before any request is built. For example, "bob" with "secret1" passes,
     * because a name without "@" only has to be non-blank and the password trims to 7 characters;
     * "bob@mail" fails because it contains "@" but does not match the email pattern.
     */
    void login(String email, String pwd) {
        if (!isUserNameValid(email) || !isPasswordValid(pwd)) {
            Util.snackOnUiThread(this, null, getResources().getString(R.string.email_password_invalid), true, 0);
        } else {
            SharedPreferences pref = getSharedPreferences("BIBLE", MODE_PRIVATE);
            OkHttpClient httpClient = (new OkHttpClient.Builder()).retryOnConnectionFailure(true).build();
            String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName())) + "/user/appsign";
            String app = getPackageName();
            // The untrimmed password is hashed, so leading or trailing spaces change the
            // 32-character hex value that is sent.
            String password = new String(Hex.encodeHex(DigestUtils.md5(pwd)));
            // The stored download_notes flag, false by default, is sent as "1" or "0".
            boolean download_notes = pref.getBoolean("download_notes", false);
            RequestBody formBody = new FormBody.Builder()//
                    .add("email", email) //
                    .add("password", password) //
                    .add("download_notes", download_notes ? "1" : "0") //
                    .add("app", app) //
                    .build();
            Request request = new Request.Builder()//
                    .addHeader("Connection", "close")//
                    .url(url)//
                    .post(formBody).build();
            KProgressHUD.showOnUniThread(this);
            LoginActivity context = this;
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    KProgressHUD.dismissStatic(LoginActivity.this);
                    String error = context.getResources().getString(R.string.login_error) + ":" + e.getLocalizedMessage();
                    Util.snackOnUiThread(context, null, error, true, 0);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    KProgressHUD.dismissStatic(LoginActivity.this);
                    int code = response.code();
                    if (code != 200 || response.body() == null) {
                        response.close();
                        String error = context.getResources().getString(R.string.server_error) + ":" + code;
                        Util.snackOnUiThread(context, null, error, true, 0);
                    } else {
                        String temp = response.body().string();
                        try {
                            JSONObject json = new JSONObject(temp);
                            String code_field = "code";
                            // A lowercase "code" key is used when present, otherwise "Code". For
                            // example, {"code":"200"} and {"Code":"200"} both count as success.
                            String respCode = json.optString(json.has(code_field) ? code_field : "Code");
                            if ("200".equalsIgnoreCase(respCode)) {
                                // optInt returns 0 when "ads" is missing. Only the value 1 sets
                                // server_erase_ads; any other value removes the key, while
                                // ads_status stores the raw number.
                                int ads = json.optInt("ads");
                                saveUserAndCookie(response, email, ads);
                                SharedPreferences.Editor edit = getSharedPreferences("BIBLE", MODE_PRIVATE).edit();
                                if (ads == 1) {
                                    edit.putBoolean("server_erase_ads", true);
                                } else {
                                    edit.remove("server_erase_ads");
                                }
                                edit.apply();

                                // Returned notes are imported before the result is set.
                                // uploadNotes is called after finish(), which only requests that
                                // the activity close, so this context is still used for that call.
                                JSONArray notesArray = json.optJSONArray("notes");
                                if (notesArray != null && notesArray.length() > 0) {
                                    NotesActivity.importNotes(context, notesArray);
                                }
                                setResult(200);
                                finish();
                                NotesActivity.uploadNotes(context);
                            } else {
                                String error = context.getResources().getString(R.string.error) + ":" + json.optString("Msg");
                                Util.snackOnUiThread(context, null, error, true, 0);
                            }
                        } catch (Exception e) {
                            Log.e("acme", temp, e);
                            String error = context.getResources().getString(R.string.error) + ":" + e.getLocalizedMessage();
                            Util.snackOnUiThread(context, null, error, true, 0);

                        }
                    }
                }
            });
        }
    }

    /**
     * The stored cookie set is replaced only when the response carries at least one Set-Cookie
     * header; otherwise the cookies saved earlier stay in place. The HashSet drops duplicate
     * header strings.
     */
    void saveUserAndCookie(@NonNull Response response, String email, int ads) {
        SharedPreferences pref = getSharedPreferences("BIBLE", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        List<String> cookiesList = response.headers("Set-Cookie");
        if (cookiesList != null && !cookiesList.isEmpty()) {
            HashSet<String> cookies = new HashSet<>();
            cookies.addAll(cookiesList);
            edit.putStringSet("cookie", cookies);
        }

        // The login email is stored under "User", a different key from the "email" preference that
        // forgotPassword falls back to.
        edit.putString("User", email);
        edit.putInt("ads_status", ads);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        edit.apply();
    }

    private boolean isUserNameValid(String username) {
        if (username == null) {
            return false;
        }
        if (username.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(username).matches();
        }
        return !username.trim().isEmpty();
    }

    private boolean isPasswordValid(String password) {
        // The password must have at least 6 characters after trimming; for example, "  abc12  "
        // trims to 5 characters and is rejected.
        return password != null && password.trim().length() > 5;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Closing through the back item does not call setResult, so the caller receives
        // RESULT_CANCELED.
        if (id == R.id.back) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
