/*
 * Keeps a user's verse notes in a local SQLite file, note.db, shows them in a swipeable list, and
 * copies changes to a remote server. The activity loads every row into noteList, which the adapter
 * shares. It reloads that list after each save from the edit dialog and removes a row on a left
 * swipe, and an options menu can export all rows to an HTML file. Static helpers let other screens
 * build or extend the schema, look notes up by verse, open the same edit dialog and import server
 * data, each opening its own database through getNoteDatabase and closing it when done. A saved
 * row starts with flag 0 and is set to 1 once the server answers HTTP 200, so syncNotes can resend
 * whatever is still 0.
 */
package com.jalbeza.bible;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the notes list; its toolbar menu offers back and export, and the floating button
 * opens an empty editor.
 */
public class NotesActivity extends BaseActivity {
    /**
     * Replaced on every initNotes call; deleteNote reads its adapter to report removals.
     */
    private RecyclerView noteRecyclerView;
    /**
     * The same list object is handed to the adapter, so clearing or removing here changes what the
     * adapter reports; swipe and click positions index straight into it.
     */
    private List<NoteInfo> noteList = new ArrayList<>();
    /**
     * Held so that a later initNotes call can detach the helper made by the previous call before
     * attaching a new one.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.notes);

        initNotes(this);

        FloatingActionButton fab = findViewById(R.id.fab_add_note);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewNote();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1234: {//permissions id
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.d("TAG", "permission denied by user");
                }
                return;
            }
        }
    }

    /**
     * Id -1 with zero book, chapter and verse and a null bible code makes saveNoteLocal skip its
     * verse lookup and insert a fresh row, and the list later shows it without a verse heading
     * because chapter and verse are 0.
     */
    void addNewNote() {
        showEditNoteDialog(this, -1, 0, 0, 0, null, null, null);
    }

    /**
     * Opens note.db through a SQLiteOpenHelper whose version is the app's versionCode, and returns
     * null instead of throwing when that fails, after logging and reporting the error. The
     * helper's onCreate and onUpgrade are empty, so opening only records the version; table
     * creation is left to buildNoteDatabase and alterDatabase, which work on an already-open
     * database. A versionCode lower than the stored one makes the helper's default downgrade
     * handling throw, which also ends in the null return. Every caller owns the returned database
     * and must close it.
     */
    public static SQLiteDatabase getNoteDatabase(Context context) {
        SQLiteDatabase db = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;

            db = new SQLiteOpenHelper(context, "note.db", null, versionCode) {
                @Override
                public void onCreate(SQLiteDatabase sqLiteDatabase) {

                }

                @Override
                public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

                }
            }.getWritableDatabase();

        } catch (Exception ex) {
            Log.e("jalbeza", "open note.db error.", ex);
            HttpUtil.reportException(context, "open note.db error.", ex);
        }
        return db;
    }

    /**
     * Reloads noteList from the database and then builds a fresh layout manager, adapter and swipe
     * helper, so the same method serves both the first load and every refresh.
     */
    void initNotes(Context context) {
        noteList.clear();
        SQLiteDatabase db = getNoteDatabase(context);
        // With no database the method returns before the RecyclerView is set up, leaving it
        // without an adapter or swipe helper.
        if (db == null) return;
        try {
            // Ordering by id descending puts the most recently inserted note first, and list
            // positions follow this order.
            String sql = "select id,book_id,chapter_id,verse_id,bible_code,book_name,content from note order by id desc";
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                NoteInfo note = new NoteInfo();
                note.id = cursor.getInt(cursor.getColumnIndex("id"));
                note.bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
                note.chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
                note.verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
                note.bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
                note.bookName = cursor.getString(cursor.getColumnIndex("book_name"));
                note.content = cursor.getString(cursor.getColumnIndex("content"));
                noteList.add(note);
            }
            DBUtil.closeCursor(cursor);
        } catch (Throwable e) {
            Log.e(getClass().getName(), "select id,book_id,chapter_id,verse_id,bible_code,book_name,content from note order by id desc", e);
        } finally {
            DBUtil.closeDatabase(db);
        }

        noteRecyclerView = findViewById(R.id.notes_recyclerview);
        // Any exception from laying out the rows is logged and dropped, so a failed layout leaves
        // the list as it was instead of ending the activity.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e("jalbeza", "note layout exception:" + e.getMessage(), e);
                }
            }
        };
        noteRecyclerView.setLayoutManager(layoutManager);
        // The adapter gets the same noteList instance that deleteNote later edits.
        NoteRecyclerViewAdapter adapter = new NoteRecyclerViewAdapter(this, noteList);
        noteRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new NoteRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clickNoteItem(position);
            }
        });

        // Drag directions are 0, so reordering is off, and only START swipes are handled.
        // One helper serves the list: a refresh detaches the one it had before.
        SwipeCallback swipeCallback = new SwipeCallback(0, ItemTouchHelper.START);
        if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(noteRecyclerView);
    }

    /**
     * Returns the note for one verse of one bible code, or null when there is none, the query
     * fails or the database cannot open. Only content and the passed keys are filled; id stays 0
     * and bookName null. When several rows match, the first one the cursor yields is used.
     */
    public static NoteInfo getNote(Context context, int bookId, int chapterId, int verseId, String bibleCode) {
        SQLiteDatabase db = getNoteDatabase(context);
        if (db == null) return null;
        NoteInfo ret = null;
        Cursor cursor = null;
        // Only the bible code is bound as a parameter; the three ids are ints written into the
        // text. A null bibleCode cannot be bound, so the query throws, the catch logs it and null
        // is returned.
        String sql = "select content from note where book_id = " + bookId +
                " and chapter_id = " + chapterId + " and bible_code = ? " +
                "and verse_id = " + verseId;
        try {
            cursor = db.rawQuery(sql, new String[]{bibleCode});
            if (cursor.moveToNext()) {
                String str = cursor.getString(cursor.getColumnIndex("content"));
                ret = new NoteInfo(bookId, chapterId, verseId, bibleCode, str);
            }
            cursor.close();
        } catch (Throwable e) {
            Log.e(context.getClass().getName(), sql, e);
        } finally {
            DBUtil.closeDatabase(db);
        }
        return ret;
    }

    /**
     * Collects one chapter's notes for all listed bible codes, each carrying its own verse id and
     * code; an empty list comes back when nothing matches and null when the database cannot open.
     */
    public static List<NoteInfo> getNoteList(Context context, int bookId, int chapterId, List<String> bibleCodeList) {
        // one bound parameter per bible code
        String placeholders = TextUtils.join(",", Collections.nCopies(bibleCodeList.size(), "?"));
        SQLiteDatabase db = getNoteDatabase(context);
        if (db == null) return null;
        Cursor cursor = null;
        String sql = "select bible_code,verse_id,content from note where book_id = " + bookId +
                " and chapter_id = " + chapterId + " and bible_code in (" + placeholders + ")";
        List<NoteInfo> ret = new ArrayList<>();
        try {
            cursor = db.rawQuery(sql, bibleCodeList.toArray(new String[0]));
            while (cursor.moveToNext()) {
                int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
                String bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
                String str = cursor.getString(cursor.getColumnIndex("content"));
                ret.add(new NoteInfo(bookId, chapterId, verseId, bibleCode, str));
            }
            cursor.close();
        } catch (Throwable e) {
            Log.e(context.getClass().getName(), sql, e);
        } finally {
            DBUtil.closeDatabase(db);
        }
        return ret;
    }

    /**
     * Passes the note's real id, so saving from the dialog updates this row instead of inserting a
     * new one.
     */
    void clickNoteItem(int position) {
        NoteInfo note = noteList.get(position);
        showEditNoteDialog(this, note.id, note.bookId, note.chapterId, note.verseId, note.bibleCode, note.bookName, note.content);
    }

    /**
     * Swipe handling for the notes list; it also paints the area a row uncovers while being
     * swiped.
     */
    class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        public SwipeCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        /**
         * The drag flags are 0, so no drag reaches this; it reports that nothing moved.
         */
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // Only START swipes were enabled, so the direction test is a guard; the adapter
            // position indexes into noteList for deleteNote.
            int position = viewHolder.getAdapterPosition();
            if (direction == ItemTouchHelper.START) {
                // swipe to delete
                deleteNote(position);
            }
        }

        /**
         * While a swipe is active and the row has moved left (dX negative), fills the uncovered
         * strip with light grey and draws the delete icon in a square one third of the row height,
         * one icon width in from the right edge. For a row with top 0, bottom 150 and right 1080,
         * iconSize is 50 and the icon fills (980, 50) to (1030, 100). The super call afterwards
         * draws the row at its offset.
         */
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                // Casting before the division keeps fractional icon sizes instead of rounding down
                // to whole pixels.
                float iconSize = ((float) itemView.getBottom() - itemView.getTop()) / 3;
                if (dX < 0) {
                    Paint p = new Paint();
                    p.setColor(Color.LTGRAY);
                    RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    c.drawRect(background, p);

                    Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
                    RectF destRect = new RectF(
                            itemView.getRight() - 2 * iconSize,
                            itemView.getTop() + iconSize,
                            itemView.getRight() - iconSize,
                            itemView.getBottom() - iconSize
                    );
                    c.drawBitmap(iconBitmap, null, destRect, p);
                }
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Inflates menu_notes; onOptionsItemSelected handles its back and export_notes items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Back closes the activity, export writes the HTML file, and any other item goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.back) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.export_notes) {
            exportNotes(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes every note, newest first, as one row of an HTML table in notes.html under the app's
     * external files directory, then shows the file path in a snackbar. The first cell joins the
     * bible code and book name, each followed by a non-breaking space when not blank, and
     * chapter:verse when both are positive: code X, book Genesis, chapter 1, verse 2 gives
     * "X&nbsp;Genesis&nbsp;1:2". The content and create_time values go into the other two cells as
     * they are. getBytes uses the platform default charset, which on Android is UTF-8, matching
     * the meta tag.
     */
    void exportNotes(MenuItem item) {
        SQLiteDatabase db = getNoteDatabase(this);
        if (db == null) return;
        Cursor cursor = db.rawQuery("select bible_code,book_id,chapter_id,verse_id,book_name,content,create_time from note order by id desc", null);

        String filePath = getExternalFilesDir(null).getPath();
        File file = new File(filePath, "notes.html");
        // Each export replaces whatever notes.html already holds.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write("<html><head><meta charset=\"UTF-8\"></head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\"></head><body><table border=1>".getBytes());
            fos.write("<tr><td>Book</td><td>Note</td><td>time</td></tr>".getBytes());
            while (cursor.moveToNext()) {
                String bookName = cursor.getString(cursor.getColumnIndex("book_name"));
                int chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
                int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
                String bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String createTime = cursor.getString(cursor.getColumnIndex("create_time"));
                fos.write("<tr><td>".getBytes());
                if (bibleCode != null && !"".equalsIgnoreCase(bibleCode.trim())) fos.write((bibleCode + "&nbsp;").getBytes());
                if (bookName != null && !"".equalsIgnoreCase(bookName.trim())) fos.write((bookName + "&nbsp;").getBytes());
                if (chapterId > 0 && verseId > 0) fos.write((chapterId + ":" + verseId).getBytes());
                fos.write(("</td><td>" + content + "</td><td>" + createTime + "</td></tr>").getBytes());
            }
            fos.write("</table></body></html>".getBytes());
        } catch (Exception e) {
            // A write failure logs and returns before the snackbar; the finally block still closes
            // the cursor and the database.
            Log.e("jalbeza", "make notes file error", e);
            return;
        } finally {
            DBUtil.closeCursor(cursor);
            DBUtil.closeDatabase(db);
        }

        // Reached only after the whole file was written.
        String msg = getResources().getString(R.string.note_save_to_file) + ":" + file.getPath();
        View view = Util.getActivityRootView(this);
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Reloads through initNotes, which replaces the adapter instead of notifying changes on the
     * old one.
     */
    void refreshRecyclerView() {
        initNotes(this);
    }

    /**
     * Builds and shows the note editor for any context, for a new note (noteId -1) or an existing
     * one. Save trims the text, refuses an empty result with a hint, and otherwise stores it
     * through saveNote. Inside NotesActivity the list is then reloaded, while any other host gets
     * a local broadcast with action "note" carrying the verse keys, the bible code and the trimmed
     * content. Cancel only dismisses, and copy puts the untrimmed text on the clipboard. The
     * listeners capture the note keys, so one dialog always saves to the same verse and id.
     */
    public static void showEditNoteDialog(Context context, final int noteId, final int bookId, final int chapterId, final int verseId, final String bibleCode,
                                          final String bookName, String content) {
        final View view = LayoutInflater.from(context).inflate(R.layout.edit_note_layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        final EditText editText = view.findViewById(R.id.note_content);
        // Existing text is shown with the cursor moved to its end and a newline appended after it;
        // a null content leaves the field empty.
        if (content != null) {
            editText.setText(content);
            editText.setSelection(content.length());
            editText.append("\n");
        }

        Button cancelBtn = view.findViewById(R.id.note_cancel);
        Button copyBtn = view.findViewById(R.id.note_copy);
        Button saveBtn = view.findViewById(R.id.note_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means text made only of spaces and newlines counts as empty and is not
                // saved.
                String content = editText.getText().toString().trim();
                if (content.length() > 0) {
                    // The database write happens here on the calling thread; only the server
                    // upload moves to a background thread inside saveNote.
                    saveNote(context, noteId, content, bookId, chapterId, verseId, bookName, bibleCode);
                    if (context instanceof NotesActivity) {
                        ((NotesActivity) context).refreshRecyclerView();
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("note");
                        intent.putExtra("bookId", bookId);
                        intent.putExtra("chapterId", chapterId);
                        intent.putExtra("verseId", verseId);
                        intent.putExtra("bibleCode", bibleCode);
                        intent.putExtra("content", content);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    dialog.dismiss();
                    Snackbar.make(view, R.string.save_note_ok, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(view, R.string.input_note_tips, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Notes content", content);
                clipboard.setPrimaryClip(clip);
                Snackbar.make(view, R.string.note_copy_to_clipboard, Snackbar.LENGTH_SHORT).show();
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Opens or creates databases/note.db under the app's data directory directly, without the
     * versioned helper, and reports whether both the note and bookmark tables exist. The databases
     * folder is created first if missing. Any error is logged and gives false.
     */
    public static boolean checkNoteDatabaseExist(Context context) {
        boolean ret = false;
        try {
            String dbPath = context.getApplicationInfo().dataDir + "/databases";
            File dir = new File(dbPath);
            if (!dir.exists()) dir.mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "note.db"), null);

            Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type=\'table\' AND name in ('note','bookmark')", null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                // The two names differ, so the count reaches 2 only when both tables are present;
                // one table alone gives false.
                if (count > 1) ret = true;
            }
            cursor.close();
            db.close();
        } catch (Throwable e) {
            Log.e("jalbeza", "buildNoteDatabase", e);
            Util.logException(context, "buildNoteDatabase", e);
        }
        return ret;
    }

    // create tables: note, bookmark
    public static void buildNoteDatabase(Context context, SQLiteDatabase db) {
        // Both create statements use if not exists, so running this on an existing database only
        // adds what is missing; each table then gets one tip row when it has none. Any failure is
        // logged and reported, and the later steps are skipped.
        try {
            db.execSQL("create table if not exists note(" +
                    "id integer primary key, book_id int,chapter_id int,verse_id int," +
                    "bible_code varchar,book_name varchar,create_time datetime," +
                    "content text,flag int default 0)");
            // A null result is taken to mean the table has no rows yet, which is when the tip row
            // is inserted; in a fresh table this row gets id 1, the id syncNotes leaves out.
            Integer count = (Integer) DBUtil.getResultFromSQL(db, "select book_id from note limit 1");
            if (count == null) {//no first record yet
                db.execSQL("insert into note(book_id,chapter_id,verse_id,book_name,content,create_time) values(" +
                        "1,1,1,'Tips','swipe left to delete note.',datetime('now','localtime'))");
            }

            db.execSQL("create table if not exists bookmark(id integer primary key, book_id int,chapter_id int,verse_id int," +
                    "bible_code varchar,book_name varchar,color varchar,content varchar,create_time datetime)");
            // Same empty-table test for bookmark; its tip row uses 0 for book, chapter and verse.
            count = (Integer) DBUtil.getResultFromSQL(db, "select book_id from bookmark limit 1");
            if (count == null) {//no first record yet
                db.execSQL("insert into bookmark(book_id,chapter_id,verse_id,book_name,content,create_time) values(" +
                        "0,0,0,'Tips','Long click to delete bookmark.',datetime('now','localtime'))");
            }
        } catch (Throwable e) {
            Log.e("jalbeza", "buildNoteDatabase", e);
            Util.logException(context, "buildNoteDatabase", e);
        }
    }

    static boolean columnExist(Context context, SQLiteDatabase db, String tableName, String columnName) {
        String sql = "select 1 from pragma_table_info('" + tableName + "') where name ='" + columnName + "'";
        Cursor cursor = db.rawQuery(sql, null);
        boolean ret = cursor.moveToNext();
        DBUtil.closeCursor(cursor);
        return ret;
    }

    /**
     * Brings tables made by older schemas up to date by adding note.flag and bookmark.color when
     * absent. Each change has its own try, so a failure on one table is logged and the other is
     * still attempted.
     */
    public static void alterDatabase(Context context, SQLiteDatabase db) {
        try {
            boolean exist = columnExist(context, db, "note", "flag");
            if (!exist) {
                // Existing rows take the default 0, so syncNotes treats them as not yet uploaded.
                db.execSQL("alter table note add column flag int default 0");
            }
        } catch (Exception e) {
            Log.e("jalbeza", "alter database error", e);
        }

        try {
            boolean exist = columnExist(context, db, "bookmark", "color");
            if (!exist) {
                db.execSQL("alter table bookmark add column color varchar");
            }
        } catch (Exception e) {
            Log.e("jalbeza", "alter database error", e);
        }
    }

    /**
     * Runs syncNotes on a new thread so the database read and request setup stay off the caller's
     * thread; any exception it throws, including a missing server URL resource, is only logged.
     */
    public static void uploadNotes(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    syncNotes(context);
                } catch (Exception e) {
                    Log.e("jalbeza", "upload notes", e);
                }
            }
        }).start();
    }

    /**
     * Uploads every note with flag 0 in one form post to /note/sync and marks the ones the server
     * accepted. The reply is read as JSON; when its Code is 200, each entry of its result array
     * that has no error key names a note id whose flag is set to 1. Entries with an error, and all
     * rows when the request fails, keep flag 0 and are sent again on the next sync. The callback
     * runs on an OkHttp thread.
     */
    static void syncNotes(final Context context) {
        final SharedPreferences sprefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SQLiteDatabase db = getNoteDatabase(context);
        JSONArray jsonArray = null;
        try {
            // id > 1 leaves out the row with id 1, which is the tip row buildNoteDatabase inserts
            // into an empty table.
            String sql = "select id,book_id,book_name,chapter_id,verse_id,bible_code,create_time,content from note where flag = 0 and id > 1";
            Cursor cursor = db.rawQuery(sql, null);
            jsonArray = DBUtil.cursor2Json(cursor);
            cursor.close();
        } catch (Throwable e) {
            Log.e(context.getClass().getName(), "select id,book_id,book_name,chapter_id,verse_id,bible_code,create_time,content from note where flag = 0 and id > 1", e);
        } finally {
            DBUtil.closeDatabase(db);
        }
        // A failed query or no unsynced rows ends here without any network call.
        if (jsonArray == null || jsonArray.length() == 0) return;

        String app = context.getPackageName();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        // SERVER_URL is looked up by name as a string resource of the app's package; when it is
        // absent, getIdentifier returns 0 and getString throws.
        String url = context.getString(context.getResources().getIdentifier("SERVER_URL", "string", app)) + "/note/sync";
        String deviceId = Util.getDeviceUUID(context);
        String str = jsonArray.toString();
        RequestBody body = new FormBody.Builder()
                .add("notes", str)
                .add("app", app)
                .add("device_id", deviceId)
                .build();
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(body);
        // send the stored cookies
        Set<String> cookie = sprefs.getStringSet("cookie", null);
        if (cookie != null && !cookie.isEmpty()) {
            for (String c : cookie)
                builder.addHeader("Cookie", c);
        }
        Request request = builder.build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("jalbeza", "Save note error", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (code == 200) {
                    // Reading the body with string() also closes it, so only the non-200 branch
                    // needs an explicit close.
                    String jsonStr = response.body().string();
                    Log.e("jalbeza", jsonStr);
                    try {
                        JSONObject jObj = new JSONObject(jsonStr);
                        int retCode = jObj.optInt("Code");
                        if (retCode == 200) {
                            JSONArray jArr = jObj.optJSONArray("result");
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject rst = jArr.getJSONObject(i);
                                String error = rst.optString("error", null);
                                if (error != null) continue;
                                int id = rst.optInt("id");
                                SQLiteDatabase db = null;
                                try {
                                    db = getNoteDatabase(context);
                                    // Each accepted id opens and closes its own database, so one
                                    // failed update does not stop the rest of the loop.
                                    db.execSQL("update note set flag = 1 where id = ?", new Object[]{id});
                                } catch (Throwable e) {
                                    Log.e(context.getClass().getName(), "update note set flag = 1 where id = ? " + id, e);
                                } finally {
                                    DBUtil.closeDatabase(db);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("jalbeza", "update notes flag", e);
                    }
                } else {
                    response.close();
                    Log.e("jalbeza", "Status Code:" + code);
                }
            }
        });
    }

    /**
     * Stores the note locally with flag 0 and, when a User value is saved in preferences and the
     * local save produced a positive id, uploads it on a new thread through saveNoteRemote. The
     * passed id is replaced by the one saveNoteLocal returns, so a new note is uploaded under its
     * fresh row id. If the local save throws, the passed id is kept: -1 for a new note means no
     * upload, while an existing id is still uploaded.
     */
    static void saveNote(final Context context, int noteId, String content, int bookId, int chapterId, int verseId, String bookName, String bibleCode) {
        SharedPreferences sprefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String user = sprefs.getString("User", null);

        SQLiteDatabase db = getNoteDatabase(context);
        try {
            noteId = (int) saveNoteLocal(context, db, noteId, content, bookId, chapterId, verseId, bookName, bibleCode,0);
        } catch (Throwable e) {
            Log.e(content.getClass().getName(), content, e);
        } finally {
            DBUtil.closeDatabase(db);
        }
        // The user value only decides whether to upload; it is not part of the posted JSON.
        if (user == null || noteId <= 0) return;
        String app = context.getPackageName();
        String deviceId = Util.getDeviceUUID(context);
        final JSONObject jo = new JSONObject();
        try {
            jo.put("id", noteId);
            jo.put("book_id", bookId);
            jo.put("book_name", bookName);
            jo.put("chapter_id", chapterId);
            jo.put("verse_id", verseId);
            jo.put("content", content);
            jo.put("bible_code", bibleCode);
            // saveNoteRemote reads app back from this object to find the server URL, so it has to
            // stay in the JSON.
            jo.put("app", app);
            jo.put("device_id", deviceId);
        } catch (Exception e) {
            Log.e("jalbeza", "build json error", e);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                saveNoteRemote(context, jo);
            }
        }).start();
    }

    /**
     * Posts one note's JSON as the note form field to /note/save. An HTTP 200 marks that row's
     * flag as 1 whatever the body says; any other status or a network failure leaves flag 0, so
     * the next syncNotes sends the note again.
     */
    static void saveNoteRemote(final Context context, JSONObject jo) {
        String app = jo.optString("app");
        final int noteId = jo.optInt("id");

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        String url = context.getString(context.getResources().getIdentifier("SERVER_URL", "string", app)) + "/note/save";
        RequestBody body = new FormBody.Builder()
                .add("note", jo.toString())
                .build();
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(body);
        // send the stored cookies
        Set<String> cookie = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getStringSet("cookie", null);
        if (cookie != null && !cookie.isEmpty()) {
            for (String c : cookie)
                builder.addHeader("Cookie", c);
        }
        Request request = builder.build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("jalbeza", "Save note error", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (code == 200) {
                    // The body is read only to log it; reading it also closes the response.
                    Log.e("jalbeza", response.body().string());
                    SQLiteDatabase db = getNoteDatabase(context);
                    try {
                        db.execSQL("update note set flag = 1 where id = ?", new Object[]{noteId});
                    } catch (Exception e) {
                        Log.e("jalbeza", "update note flag", e);
                    } finally {
                        DBUtil.closeDatabase(db);
                    }
                } else {
                    response.close();
                    Log.e("jalbeza", "Status Code:" + code);
                }
            }
        });
    }

    /**
     * Writes each server note through saveNoteLocal with flag 1, so syncNotes does not upload
     * imported rows again. Each entry has its own try, so an entry that fails, including an
     * element that is not a JSON object, is logged and skipped. The download_notes preference is
     * removed once the loop ends, whether or not every entry was stored.
     */
    public static void importNotes(Context context, JSONArray jArr) {
        SQLiteDatabase db = getNoteDatabase(context);
        try {
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jo = jArr.optJSONObject(i);
                try {
                    // optString returns an empty string for a missing bible_code, not null, so
                    // saveNoteLocal still looks for an existing note with that code and updates it
                    // instead of adding another.
                    saveNoteLocal(context, db, -1, jo.optString("content"),
                            jo.optInt("book_id"), jo.optInt("chapter_id"),
                            jo.optInt("verse_id"), jo.optString("book_name"),
                            jo.optString("bible_code"),1);
                } catch (Exception e) {
                    Log.e("jalbeza", "import notes", e);
                }
            }
        } catch (Throwable e) {
            Log.e(context.getClass().getName(), "import notes", e);
        } finally {
            DBUtil.closeDatabase(db);
        }

        SharedPreferences sprefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sprefs.edit();
        editor.remove("download_notes");
        editor.apply();
    }

    /**
     * Inserts or updates one note on a database the caller has opened and will close, and returns
     * the row id used. With no id and a non-null bible code it first looks for a note on the same
     * book, chapter, verse and code and reuses its id, so saving again on that verse and code
     * updates the row instead of adding another. If the insert throws, the error is logged and the
     * passed id comes back unchanged, for example -1. Example: saving book 43, verse 3:16 under
     * code X with id -1, when row 7 already holds that verse, updates row 7 and returns 7.
     */
    static long saveNoteLocal(Context context, SQLiteDatabase db, int noteId, String content, int bookId, int chapterId, int verseId, String bookName, String bibleCode, int flag) {
        if (bibleCode != null && noteId <= 0) {//check existed
            Cursor existCursor = db.rawQuery("select id from note where book_id = ? and chapter_id = ? and verse_id = ? and bible_code = ?", new String[]{String.valueOf(bookId), String.valueOf(chapterId), String.valueOf(verseId), bibleCode});
            if (existCursor.moveToNext())
                noteId = existCursor.getInt(0);
            DBUtil.closeCursor(existCursor);
        }
        // A positive id, passed in or found above, takes the update path, which changes only
        // content and flag; book_name and create_time keep their stored values.
        if (noteId > 0)
            db.execSQL("update note set content = ?,flag = ? where id = ?", new Object[]{content, flag, noteId});
        else {
            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
            values.put("chapter_id", chapterId);
            values.put("verse_id", verseId);
            values.put("bible_code", bibleCode);
            values.put("book_name", bookName);
            values.put("content", content);
            values.put("flag", flag);
            try {
                // insertOrThrow returns the new rowid as a long, narrowed here to int.
                noteId = (int) db.insertOrThrow("note", null, values);
            } catch (Exception e) {
                Log.e("jalbeza", "Save note error", e);
            }
        }
        return noteId;
    }

    /**
     * Deletes the note at a list position from the database, the list and the adapter, then, when
     * a User is stored, asks the server to delete it too. The local delete does not wait for the
     * network; the server's answer is closed unread and a failure is only logged, with no retry.
     */
    void deleteNote(int position) {
        NoteInfo noteInfo = noteList.get(position);
        SQLiteDatabase db = null;
        try {
            db = getNoteDatabase(this);
            db.execSQL("delete from note where id = ?", new Object[]{noteInfo.id});
        } catch (Throwable e) {
            Log.e(getClass().getName(), "position=" + position, e);
        } finally {
            DBUtil.closeDatabase(db);
        }

        noteList.remove(position);
        noteRecyclerView.getAdapter().notifyItemRemoved(position);
        // Rows below the removed one shift up, and rebinding them here refreshes their position
        // tags; without it a click on a shifted row would open the wrong note.
        noteRecyclerView.getAdapter().notifyItemRangeChanged(position, noteList.size());

        SharedPreferences sprefs = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String user = sprefs.getString("User", null);
        // Without a stored user the delete stays local only.
        if (user == null) return;

        String app = getPackageName();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", app)) + "/note/delete";
        String deviceId = Util.getDeviceUUID(this);
        RequestBody body = new FormBody.Builder()
                .add("user", user)
                .add("note_id", "" + noteInfo.id)
                .add("app", app)
                .add("device_id", deviceId)
                .build();
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(body);
        // send the stored cookies
        Set<String> cookie = sprefs.getStringSet("cookie", null);
        if (cookie != null && !cookie.isEmpty()) {
            for (String c : cookie)
                builder.addHeader("Cookie", c);
        }
        Request request = builder.build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("jalbeza", "Save note error", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                response.close();
            }
        });

    }

    /**
     * Plain holder for one note row; the five-argument form leaves id at 0 and bookName null,
     * which is how getNote and getNoteList return notes.
     */
    public static class NoteInfo {
        int id, bookId, chapterId, verseId;
        String bookName, bibleCode, content;

        public NoteInfo() {
        }

        public NoteInfo(int bookId, int chapterId, int verseId, String bibleCode, String content) {
            this.bookId = bookId;
            this.chapterId = chapterId;
            this.verseId = verseId;
            this.bibleCode = bibleCode;
            this.content = content;
        }
    }

    /**
     * Shows each NoteInfo in a bookmark_item_layout row and reports clicks through
     * OnItemClickListener. The adapter itself is the click listener on every row view, and the
     * row's position travels in the view tag set in onBindViewHolder.
     */
    static class NoteRecyclerViewAdapter extends RecyclerView.Adapter<NoteTextViewHolder> implements View.OnClickListener {
        private final Context mContext;
        private final List<NoteInfo> noteList;
        private OnItemClickListener mOnItemClickListener;

        public NoteRecyclerViewAdapter(Context context, List<NoteInfo> noteList) {
            this.mContext = context;
            this.noteList = noteList;
        }

        @NonNull
        @Override
        public NoteTextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            View view = layoutInflater.inflate(R.layout.bookmark_item_layout, parent, false);
            view.setOnClickListener(this);
            return new NoteTextViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NoteTextViewHolder holder, int position) {
            // A verse heading is added only when the book name is set and chapter and verse are
            // both positive: book Genesis, chapter 1, verse 2 gives an h2 of "Genesis 1:2" above
            // the content. Html.fromHtml renders the whole string, so HTML in the note content is
            // interpreted and plain newlines show as spaces.
            NoteInfo noteInfo = noteList.get(position);
            String cont;
            if (noteInfo.bookName != null && noteInfo.chapterId > 0 && noteInfo.verseId > 0) {
                cont = "<h2>" + noteInfo.bookName +
                        " " + noteInfo.chapterId + ":" + noteInfo.verseId + "</h2>\n" + noteInfo.content;
            } else {
                cont = noteInfo.content;
            }
            // The tag is the position at bind time; onClick reads it back instead of asking the
            // holder.
            holder.itemView.setTag(position);
            holder.mTextView.setText(Html.fromHtml(cont));
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                //must use tag get position
                mOnItemClickListener.onItemClick(v, (int) v.getTag());
            }
        }

        //define interface
        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        /**
         * initNotes sets this right after creating the adapter.
         */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.mOnItemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            return noteList.size();
        }

    }

    /**
     * Caches the row's text view, found by the bookmark_text_view id, so binding does not search
     * the layout again.
     */
    static class NoteTextViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        public NoteTextViewHolder(@NonNull View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.bookmark_text_view);
        }
    }

}
