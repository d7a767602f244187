/*
 * Robolectric tests for verse bookmarks and notes. They check the rows in the note database, the
 * page markup, the bookmarks screen (by book and by date), the note editor with its login step,
 * and the notes screen's copy, export and swipe-to-delete. rows() reads that database directly.
 * contextItem fakes a context-menu choice on an expandable list, and snackbarTextIn finds a
 * snackbar inside any view tree, including a dialog's window.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.user.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BookmarkNoteTest extends AppTestCase {

    /**
     * Runs a query on the same database the notes screen opens. Each row is returned as its
     * columns joined by "|", in query order; a column of a bookmark could give "Sáng Thế
     * Ký|...|ffff00|VIETCATH". A null column appears as "null", because StringBuilder.append(null
     * String) writes that. The cursor and database are closed on every call, so each call opens a
     * new handle.
     */
    List<String> rows(String sql) {
        SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
        Cursor cursor = db.rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        db.close();
        return rows;
    }

    @Test
    public void colourOnAVerseBookmarksItAndAgainRemovesIt() {
        MainNewActivity main = startMain();
        VerseManager verses = main.getVerseManager();
        // As the assertions show, "false" adds a bookmark and "true" with the same image removes
        // it. The stored colour is the hex in the image name.
        verses.clickBookmark("2", "false", "bm_ffff00.png");
        assertEquals("[Sáng Thế Ký|Câu 2 của Sáng Thế Ký chương 1: lời mẫu để đọc thử.|ffff00|VIETCATH]",
                rows("select book_name,content,color,bible_code from bookmark where verse_id = 2").toString());

        // The chapter is reloaded so the page picks up the bookmark's CSS class on verse 2.
        VerseManager.selectChapter(main, 1, 1);
        idle();
        assertTrue(page(main).contains("<p class='bookmark_ffff00 sync' bc='VIETCATH'><span>2</span>"));

        verses.clickBookmark("2", "true", "bm_ffff00.png");
        VerseManager.selectChapter(main, 1, 1);
        idle();
        assertFalse(page(main).contains("class='bookmark_"));
    }

    @Test
    public void bookmarksScreenByBookAndByDate() {
        MainNewActivity main = startMain();
        // Two bookmarks go in Genesis chapter 1 and one in book 47 chapter 2, so the by-book view
        // has two book groups after the tip group.
        main.getVerseManager().clickBookmark("0", "false", "bm_ffff00.png");
        main.getVerseManager().clickBookmark("3", "false", "bm_90caf9.png");
        VerseManager.selectChapter(main, 47, 2);
        idle();
        main.getVerseManager().clickBookmark("4", "false", "bm_a5d6a7.png");

        clickMenu(main, R.id.menu_bookmark);
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        BookmarksActivity screen = startNext(main, BookmarksActivity.class);
        ExpandableListView byBook = screen.findViewById(R.id.bookmark_listview);
        BookmarkAdapter adapter = (BookmarkAdapter) byBook.getExpandableListAdapter();
        // the first start's tip row, then one group a book
        assertEquals(3, adapter.getGroupCount());
        View tips = adapter.getGroupView(0, false, null, byBook);
        assertEquals("Tips", ((TextView) tips.findViewById(R.id.group_name)).getText().toString());
        View genesis = adapter.getGroupView(1, false, null, byBook);
        assertEquals("Sáng Thế Ký", ((TextView) genesis.findViewById(R.id.group_name)).getText().toString());
        // The count shows Genesis's two bookmarks.
        assertEquals("2", ((TextView) genesis.findViewById(R.id.online_count)).getText().toString());

        // back on the screen from another one, a long press still offers the menu
        controllerOf(screen).pause().stop().restart().resume();
        // Measure and layout give the list real children. Child 1 is the Genesis group row, which
        // is long-pressed.
        byBook.measure(0, 0);
        byBook.layout(0, 0, 480, 2000);
        assertTrue(byBook.showContextMenuForChild(byBook.getChildAt(1)));
        ShadowDialog.getLatestDialog().dismiss();

        // deleting a whole book asks first
        screen.onContextItemSelected(contextItem(BookmarksActivity.MENU_DELETE, ExpandableListView.getPackedPositionForGroup(1)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The Genesis group is gone. The rows left are book id 0 (the tip row, which the by-date
        // view later shows) and the bookmark in book 47.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("[0, 47]", rows("select book_id from bookmark order by id").toString());
        // After the delete, group 1 is book 47. "Go to" on its first child puts verse 3 into the
        // result intent.
        screen.onContextItemSelected(contextItem(BookmarksActivity.MENU_GOTO, ExpandableListView.getPackedPositionForChild(1, 0)));
        assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra("verse", 0));

        // by date: the newest first, a swipe to the left deletes, a tap opens the verse
        screen.changeMode(screen);
        RecyclerView byDate = screen.findViewById(R.id.bookmark_recyclerview);
        assertEquals(View.VISIBLE, byDate.getVisibility());
        byDate.measure(0, 0);
        byDate.layout(0, 0, 480, 2000);
        assertEquals("Mátthêu 2:3\n\nCâu 3 của Mátthêu chương 2: lời mẫu để đọc thử.",
                ((TextView) byDate.getChildAt(0)).getText().toString().trim());
        assertEquals("Tips \n\nSwipe left to delete", ((TextView) byDate.getChildAt(1)).getText().toString().trim());
        // A tap sets the result, and main receives it through the kept request. Main then opens
        // Mátthêu 2, and the static needScrollVerseId asks for verse 3.
        byDate.getChildAt(0).performClick();
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertEquals("Mátthêu 2", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
        assertEquals(3, VerseManager.needScrollVerseId);

        // Builds the swipe callback directly and swipes row 1, the tip. Only the book 47 row is
        // left.
        screen.new SwipeCallback(0, ItemTouchHelper.START).onSwiped(byDate.getChildViewHolder(byDate.getChildAt(1)), ItemTouchHelper.START);
        assertEquals("[47]", rows("select book_id from bookmark").toString());
    }

    @Test
    public void bookmarksScreenOpensEmptyWhenTheNoteStoreCannotBeOpened() {
        // Raises the stored schema version to 999 so the note store can no longer be opened
        // normally. The screen must still start and stay open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("note.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.setVersion(999);
        db.close();
        BookmarksActivity screen = start(BookmarksActivity.class);
        assertFalse(screen.isFinishing());
    }

    /**
     * The packed position is wrapped in the menu info that onContextItemSelected reads to find the
     * group or child. The target view is null and the id is 0, because only the position is used
     * here.
     */
    static RoboMenuItem contextItem(int id, long packedPosition) {
        ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null, packedPosition, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void noteFromThePageAsksToLogInThenSaves() throws Exception {
        // The server gets one account. Editing a note while signed out starts LoginActivity for a
        // result, and its intent is kept for the hand-back.
        startServer().addAccount("reader@example.com", "secret1");
        MainNewActivity main = startMain();
        main.getVerseManager().clickEdit("1");
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        LoginActivity login = startNext(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login).performClick();
        waitFor("login", login::isFinishing);
        // The login screen finishes with code 200, not RESULT_OK, and main is given that same
        // code.
        assertEquals(200, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(request, 200, null);
        idle();

        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = editor.findViewById(R.id.note_content);
        // The editor opens with the verse reference and a newline already in it.
        assertEquals("Genesis 1:1\n", text.getText().toString());
        // A note of only spaces is rejected. The dialog stays open and the snackbar appears inside
        // the dialog's own window.
        text.setText("  ");
        editor.findViewById(R.id.note_save).performClick();
        idle();
        assertTrue(editor.isShowing());
        assertEquals("Please write the note", snackbarTextIn(editor.getWindow().getDecorView()));

        text.setText("A note on the first verse");
        editor.findViewById(R.id.note_save).performClick();
        idle();
        assertFalse(editor.isShowing());
        // "id > 1" leaves out the starting row, so only the saved note is listed.
        assertEquals("[NAB|1|1|A note on the first verse]", rows("select bible_code,book_id,verse_id,content from note where id > 1").toString());
        WebView webView = main.findViewById(R.id.verse_web_view);
        // The page is updated with one JavaScript call instead of a reload, and the static
        // verseList entry keeps the note text.
        assertEquals("javascript:setNoteImage(1)", shadowOf(webView).getLastLoadedUrl());
        assertEquals("A note on the first verse", VerseManager.verseList.get(1).noteContent);
    }

    /**
     * Looks up the Material snackbar's text view under the given root. It returns null when no
     * snackbar is showing there.
     */
    static String snackbarTextIn(View root) {
        View text = root.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    @Test
    public void notesScreenAddsEditsCopiesDeletesAndExports() throws Exception {
        MainNewActivity main = startMain();
        clickMenu(main, R.id.menu_note);
        NotesActivity notes = startNext(main, NotesActivity.class);
        RecyclerView list = notes.findViewById(R.id.notes_recyclerview);
        // The only row at the start is the tip note.
        assertEquals(1, list.getAdapter().getItemCount());

        ImageView add = notes.findViewById(R.id.fab_add_note);
        // the Add button shows its image as drawn, its word untinted
        assertNull(add.getImageTintList());
        add.performClick();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.note_content)).setText("A free note");
        editor.findViewById(R.id.note_save).performClick();
        idle();
        // The list is looked up again and laid out so getChildAt returns the rows after the add.
        list = notes.findViewById(R.id.notes_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // The newest note is the first child, above the tip.
        TextView newest = (TextView) list.getChildAt(0);
        assertEquals("A free note", newest.getText().toString());
        assertEquals("Tips 1:1\n\nswipe left to delete note.", ((TextView) list.getChildAt(1)).getText().toString().trim());

        newest.performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = edit.findViewById(R.id.note_content);
        // The editor fills in the saved text plus a trailing newline.
        assertEquals("A free note\n", text.getText().toString());
        text.setText("A free note, changed");
        // Copy takes the field's current text, which is not saved yet.
        edit.findViewById(R.id.note_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("A free note, changed", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        edit.findViewById(R.id.note_save).performClick();
        idle();
        assertEquals("[A free note, changed]", rows("select content from note where id > 1").toString());

        // Two exports in a row write notes.html in the app's external files folder.
        clickMenu(notes, R.id.export_notes);
        clickMenu(notes, R.id.export_notes);
        idle();
        File exported = new File(notes.getExternalFilesDir(null), "notes.html");
        assertEquals("Notes saved to:" + exported.getPath(), snackbarText(notes));
        String html = new String(Files.readAllBytes(exported.toPath()), "UTF-8");
        assertTrue(html.contains("<td>A free note, changed</td>"));
        // a second export replaces the first
        assertEquals(html.indexOf("<html>"), html.lastIndexOf("<html>"));

        list = notes.findViewById(R.id.notes_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // the list is told that the row went
        int[] removed = {0};
        // Counts the removals the adapter reports. The swipe must both delete the database row and
        // tell the list that exactly one item went, leaving the tip.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] += itemCount;
            }
        });
        notes.new SwipeCallback(0, ItemTouchHelper.START).onSwiped(list.getChildViewHolder(list.getChildAt(0)), ItemTouchHelper.START);
        assertEquals("[]", rows("select content from note where id > 1").toString());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, removed[0]);
    }
}
