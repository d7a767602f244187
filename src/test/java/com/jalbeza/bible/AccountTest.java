/*
 * Robolectric tests of the account features against a StubServer: login with bad and good details,
 * the forgotten-password request, the account screen's nickname, password, sign-out and deletion,
 * the sending and deleting of a logged-in user's notes, and the login's ads flag. Every test adds
 * an account to the stub server, opens the main screen and walks the screens by clicking their
 * views. Results are checked in the stub's account and reports, the shared preferences and the
 * note database.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.user.UserActivity;
import com.jalbeza.user.ui.login.LoginActivity;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class AccountTest extends AppTestCase {

    /**
     * Reads the note table afresh on each call as content=flag; pairs in id order, leaving out ids
     * of 1 and below, so waitFor can poll it until a sync is written; two synced notes A and B
     * give A=1;B=1;.
     */
    String noteFlags() {
        SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
        Cursor cursor = db.rawQuery("select content, flag from note where id > 1 order by id", null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(0)).append('=').append(cursor.getInt(1)).append(';');
        }
        cursor.close();
        db.close();
        return rows.toString();
    }

    /**
     * startNext takes the activity that the account menu click started, as a LoginActivity.
     */
    LoginActivity openLogin(MainNewActivity main) {
        clickMenu(main, R.id.menu_account);
        return startNext(main, LoginActivity.class);
    }

    /**
     * Fills both fields and presses login; the caller checks the outcome, since the answer may
     * arrive later.
     */
    static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    @Test
    public void loginKeepsTheUserUploadsNotesAndImportsTheServers() throws Exception {
        // The server already holds note 7 for this account, so the login has to bring it into the
        // local database.
        StubServer.Account account = startServer().addAccount("reader@example.com", "secret1");
        account.notes.put(7, new JSONObject().put("id", 7).put("book_id", 47).put("chapter_id", 1).put("verse_id", 1)
                .put("bible_code", "NAB").put("book_name", "Matthew").put("content", "A note kept on the server"));
        MainNewActivity main = startMain();
        // A note saved while logged out, which the login has to upload.
        NotesActivity.saveNote(main, -1, "A note made before logging in", 1, 1, 2, "Genesis", "NAB");

        LoginActivity login = openLogin(main);
        // The first two attempts break the screen's format rule: an address without a domain
        // ending, then a five-letter password, below the six the message asks for.
        logIn(login, "reader@example", "secret1");
        waitFor("refusal", () -> "Invalid email or password (6 characters at least)".equals(snackbarText(login)));
        logIn(login, "reader@example.com", "short");
        waitFor("refusal", () -> "Invalid email or password (6 characters at least)".equals(snackbarText(login)));
        // A well-formed but wrong password gets the server's own message instead.
        logIn(login, "reader@example.com", "secret2");
        waitFor("refusal", () -> "Error:wrong email or password".equals(snackbarText(login)));

        logIn(login, "reader@example.com", "secret1");
        waitFor("login", login::isFinishing);
        // A good login stores the email as User and the server's session cookie.
        assertEquals("reader@example.com", prefs().getString("User", null));
        assertTrue(prefs().getStringSet("cookie", null).iterator().next().startsWith("session="));
        // Both notes end with flag 1, the local one once uploaded and the server's once imported;
        // in id order the imported note follows the local one.
        waitFor("upload", () -> noteFlags().equals("A note made before logging in=1;A note kept on the server=1;"));
        // The stub stored the uploaded note under id 2.
        assertEquals("A note made before logging in", account.notes.get(2).getString("content"));
        // the new install's notes came back once: a later login does not ask for them
        assertFalse(prefs().contains("download_notes"));
    }

    @Test
    public void forgotPasswordSendsTheTypedEmail() throws Exception {
        startServer().addAccount("reader@example.com", "secret1");
        MainNewActivity main = startMain();
        LoginActivity login = openLogin(main);
        // With the email field empty, the click only shows a toast.
        login.findViewById(R.id.fogot_password).performClick();
        idle();
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.email)).setText("reader@example.com");
        login.findViewById(R.id.fogot_password).performClick();
        waitFor("reset", () -> "The password reset was sent to reader@example.com".equals(snackbarText(login)));
        // The stub records the request path and its form; Name carries the typed email.
        assertEquals("/user/forgot_password {Name=reader@example.com}", server.reports.get(0));
    }

    @Test
    public void accountScreenChangesNicknameAndPasswordSignsOutAndDeletes() throws Exception {
        StubServer.Account account = startServer().addAccount("reader@example.com", "secret1");
        MainNewActivity main = startMain();
        // The account screen shows the email and, as the nickname, its part before the at sign.
        UserActivity user = openAccountWith(main, "secret1");
        assertEquals("reader@example.com", ((TextView) user.findViewById(R.id.tv_email)).getText().toString());
        assertEquals("reader", ((TextView) user.findViewById(R.id.tv_username)).getText().toString());

        user.findViewById(R.id.btn_username).performClick();
        androidx.appcompat.app.AlertDialog nickname = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nickname.findViewById(R.id.et_nickname)).setText(" ");
        // A blank nickname is refused, and the dialog stays open.
        nickname.findViewById(R.id.note_save).performClick();
        idle();
        assertTrue(nickname.isShowing());
        ((EditText) nickname.findViewById(R.id.et_nickname)).setText("Reader");
        nickname.findViewById(R.id.note_save).performClick();
        waitFor("nickname", () -> "Reader".equals(((TextView) user.findViewById(R.id.tv_username)).getText().toString()));
        assertEquals("Reader", account.nickname);

        user.findViewById(R.id.btn_password).performClick();
        androidx.appcompat.app.AlertDialog password = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.et_password)).setText("secret9");
        // Only the new password is filled, so a toast asks for both.
        password.findViewById(R.id.note_save).performClick();
        idle();
        assertEquals("Please enter the old and the new password", ShadowToast.getTextOfLatestToast());
        ((EditText) password.findViewById(R.id.et_password_old)).setText("secret1");
        password.findViewById(R.id.note_save).performClick();
        waitFor("password", () -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        // The stub keeps the MD5 hex of the new password, which shows that the new one was sent.
        assertEquals(DigestUtils.md5Hex("secret9"), account.passwordMd5);

        user.findViewById(R.id.btn_signout).performClick();
        waitFor("sign out", user::isFinishing);
        // Sign-out drops the stored session cookie.
        assertFalse(prefs().contains("cookie"));

        // Logging in again with secret9 shows that the change took effect on the server.
        UserActivity again = openAccountWith(main, "secret9");
        // Confirming the dialog deletes the account on the server, leaving the stub with none.
        again.findViewById(R.id.btn_delete_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", again::isFinishing);
        assertTrue(server.accounts.isEmpty());
    }

    UserActivity openAccountWith(MainNewActivity main, String secret) throws Exception {
        LoginActivity login = openLogin(main);
        logIn(login, "reader@example.com", secret);
        waitFor("login", login::isFinishing);
        close(login);
        clickMenu(main, R.id.menu_account);
        // Once logged in, the second menu click starts the account screen; the start can come only
        // after the login finishes, hence the wait.
        waitFor("profile", () -> shadowOf(main).peekNextStartedActivity() != null);
        return startNext(main, UserActivity.class);
    }

    @Test
    public void notesOfALoggedInUserAreSentAndTheirDeletion() throws Exception {
        StubServer.Account account = startServer().addAccount("reader@example.com", "secret1");
        MainNewActivity main = startMain();
        LoginActivity login = openLogin(main);
        logIn(login, "reader@example.com", "secret1");
        waitFor("login", login::isFinishing);

        NotesActivity.saveNote(main, -1, "Sent at once", 1, 1, 3, "Genesis", "NAB");
        // A note saved while logged in is sent at once: the stub holds it under id 2, and its
        // local flag becomes 1.
        waitFor("sent", () -> account.notes.containsKey(2) && noteFlags().equals("Sent at once=1;"));

        NotesActivity notes = start(NotesActivity.class);
        RecyclerView list = notes.findViewById(R.id.notes_recyclerview);
        // The list is measured and laid out by hand so it has row views to swipe.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Calls the swipe callback directly with a start swipe on the first row, as a user's swipe
        // would, which deletes the note on the server too.
        notes.new SwipeCallback(0, ItemTouchHelper.START).onSwiped(list.getChildViewHolder(list.getChildAt(0)), ItemTouchHelper.START);
        waitFor("deleted", () -> account.notes.isEmpty());
    }

    @Test
    public void theLoginsAdsFlagTurnsAdsOff() throws Exception {
        // The stub account carries ads set to 1.
        startServer().addAccount("reader@example.com", "secret1").ads = 1;
        MainNewActivity main = startMain();
        // Before the login the main screen shows its ad fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("adFragmentTag") != null);
        LoginActivity login = openLogin(main);
        logIn(login, "reader@example.com", "secret1");
        waitFor("login", login::isFinishing);
        // The login stores the account's ads flag as server_erase_ads.
        assertTrue(prefs().getBoolean("server_erase_ads", false));

        // makeAds runs again so the screen applies the stored flag; after that the ad fragment is
        // gone.
        main.makeAds();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("adFragmentTag"));
    }
}
