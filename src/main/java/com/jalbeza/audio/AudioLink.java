package com.jalbeza.audio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.BuildConfig;
import com.jalbeza.bible.NotesActivity;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Bibles the app knows, read from its config file (BuildConfig.CONFIG_FILE), and the lookups
 * on them. A lookup given an unknown or null Bible code answers null (or 0, or false).
 */
public class AudioLink {
    /**
     * Bible code to its BookItem.
     */
    public static Map<String, BookItem> bibleMap = new HashMap<>();
    /**
     * One BookItem a language, in the config's order; bibleList holds each language's Bibles.
     */
    public static List<BookItem> languageList = new ArrayList<>();
    public static List<List<BookItem>> bibleList = new ArrayList<>();
    /**
     * The products on sale, each with title, product_id and product_type.
     */
    public static List<Map<String, String>> billingList = new ArrayList<>();

    /**
     * Runs at app start: keeps the application for Util's config lookups, and creates note.db
     * (tables note and bookmark with their tip rows) or brings an older one up to date.
     */
    public static void initApp(Application application) {
        Util.appContext = application;
        boolean exists = NotesActivity.checkNoteDatabaseExist(application);
        SQLiteDatabase db = NotesActivity.getNoteDatabase(application);
        if (db != null) {
            if (!exists) {
                NotesActivity.buildNoteDatabase(application, db);
                // a new note store: the next login brings back the account's notes
                application.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putBoolean("download_notes", true).apply();
            }
            NotesActivity.alterDatabase(application, db);
            DBUtil.closeDatabase(db);
        }
    }

    /**
     * Sets the first and second Bible on the first start only, so a Bible the reader removed
     * stays removed.
     */
    public static void initBibleCode(Context context, String firstBibleCode, String secondBibleCode) {
        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        if (pref.getString("first_bible_code", null) == null) {
            pref.edit().putString("first_bible_code", firstBibleCode).putString("second_bible_code", secondBibleCode).apply();
        }
    }

    public static void initBilling(Activity activity) {
        billingList.clear();
        try {
            JSONArray products = readConfig(activity).optJSONArray("billing");
            for (int i = 0; products != null && i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                Map<String, String> item = new HashMap<>();
                item.put("title", product.getString("title"));
                item.put("product_id", product.getString("product_id"));
                item.put("product_type", product.getString("product_type"));
                billingList.add(item);
            }
        } catch (Exception e) {
            Log.e("jalbeza", "initBilling", e);
        }
    }

    /**
     * Reads the languages and their Bibles. A copy fetched by crawlBibleVersion is read in place of
     * the one in the assets.
     */
    public static void initBibleConfig(Context context) {
        bibleMap.clear();
        languageList.clear();
        bibleList.clear();
        try {
            JSONArray languages = readConfig(context).getJSONArray("languages");
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                JSONArray bibles = language.getJSONArray("bibles");
                List<BookItem> bibleItems = new ArrayList<>();
                for (int j = 0; j < bibles.length(); j++) {
                    BookItem bible = parseBible(context, bibles.getJSONObject(j), language.getString("language"));
                    bibleItems.add(bible);
                    bibleMap.put(bible.getBibleCode(), bible);
                }
                BookItem languageItem = new BookItem();
                languageItem.setName(language.getString("language"));
                languageItem.setChapters(bibleItems.size());
                languageItem.setExpanded(language.optBoolean("expanded"));
                languageItem.setItemType(BookItem.TYPE_CONFIG);
                languageList.add(languageItem);
                bibleList.add(bibleItems);
            }
        } catch (Exception e) {
            Log.e("jalbeza", "initBibleConfig", e);
        }
    }

    static JSONObject readConfig(Context context) throws IOException, JSONException {
        File local = new File(getLocalFilePath(context), BuildConfig.CONFIG_FILE);
        return new JSONObject(local.exists() ? new String(Files.readAllBytes(local.toPath()), "UTF-8")
                : Util.getTextFromAssetsFile(context, BuildConfig.CONFIG_FILE, "UTF-8"));
    }

    /**
     * A Bible whose config gives no book names takes the app's own (AudioUtil.getBookNameArray).
     */
    static BookItem parseBible(Context context, JSONObject json, String language) throws JSONException {
        BookItem bible = new BookItem();
        bible.setBibleCode(json.getString("code"));
        bible.setName(json.getString("name"));
        bible.setLanguage(language);
        bible.setItemType(BookItem.TYPE_BIBLE_ITEM);
        bible.setDbName(json.getString("db"));
        bible.setTableName(json.getString("table"));
        bible.setColumn(json.optString("column", null));
        bible.setOrderBy(json.optString("order", null));
        bible.setSearch(json.optInt("search"));
        bible.setTestament(json.optInt("testament"));
        bible.setIsRTL(json.optInt("rtl"));
        bible.setOldTestament(json.optString("old_testament", null));
        bible.setNewTestament(json.optString("new_testament", null));
        bible.setComment(json.optString("comment", null));
        bible.setTimeTable(json.optString("timing", null));
        bible.setLocale(json.optString("locale", null));
        bible.setDownload(json.optInt("download"));
        bible.setAudioArray(json.optJSONArray("audio"));
        bible.setOtherArray(json.optJSONArray("other"));
        bible.setChapterCountArray(toIntArray(json.getJSONArray("chapters")));
        bible.setBookNumberArray(toIntArray(json.optJSONArray("numbers")));
        String[] names = toStringArray(json.optJSONArray("books"));
        bible.setBookNameArray(names == null ? AudioUtil.getBookNameArray(context) : names);
        bible.setBookNameAbbrArray(toStringArray(json.optJSONArray("abbr")));
        return bible;
    }

    static int[] toIntArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getInt(i);
        }
        return values;
    }

    static String[] toStringArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }

    /**
     * Fetches the config from the app's server into the local folder, then answers with the local
     * broadcast "com.jalbeza.bible.version", whose "error" extra is set when that failed.
     */
    public static void crawlBibleVersion(Activity activity) {
        Context context = activity.getApplicationContext();
        String url = context.getString(context.getResources().getIdentifier("SERVER_URL", "string", context.getPackageName()))
                + "/bible/" + BuildConfig.CONFIG_FILE;
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                sendVersionBroadcast(context, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    if (response.code() != 200) {
                        sendVersionBroadcast(context, "server error:" + response.code());
                        return;
                    }
                    String text = response.body().string();
                    // only a config that parses replaces the one in use
                    new JSONObject(text);
                    try (OutputStream out = new FileOutputStream(new File(getLocalFilePath(context), BuildConfig.CONFIG_FILE))) {
                        out.write(text.getBytes("UTF-8"));
                    }
                    sendVersionBroadcast(context, null);
                } catch (Exception e) {
                    sendVersionBroadcast(context, e.getLocalizedMessage());
                }
            }
        });
    }

    static void sendVersionBroadcast(Context context, String error) {
        Intent intent = new Intent("com.jalbeza.bible.version");
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Opens the Bible's database read-only from the local folder. One that ships with the app is
     * first copied there from the assets; one to download is there once it has been. Null when the
     * Bible is unknown or its database can't be had.
     */
    public static SQLiteDatabase getDatabase(Context context, String bibleCode) {
        BookItem bible = bibleMap.get(bibleCode);
        if (bible == null) {
            return null;
        }
        File file = new File(getLocalFilePath(context), bible.getDbName());
        try {
            if (!file.exists() && bible.getDownload() == 0) {
                try (InputStream in = context.getAssets().open("bible/" + bible.getDbName());
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            }
            if (file.exists()) {
                return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            }
        } catch (Exception e) {
            Log.e("jalbeza", "getDatabase:" + bibleCode, e);
            file.delete();
        }
        return null;
    }

    /**
     * The folder that holds the Bible databases and the downloaded audio.
     */
    public static String getLocalFilePath(Context context) {
        File dir = new File(context.getFilesDir(), BuildConfig.LOCAL_STORAGE_PATH);
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Where older versions kept a Bible's audio, on shared storage.
     */
    public static String getLocalFilePathOld(Context context, String bibleCode) {
        return new File(context.getExternalFilesDir(null), BuildConfig.LOCAL_STORAGE_PATH + "/" + bibleCode + ".mp3").getPath();
    }

    static int bookIndex(BookItem bible, int bookId, boolean useBookNumber) {
        if (!useBookNumber) {
            return bookId - 1;
        }
        int[] numbers = bible.getBookNumberArray();
        for (int i = 0; numbers != null && i < numbers.length; i++) {
            if (numbers[i] == bookId) {
                return i;
            }
        }
        return -1;
    }

    static String nameAt(String[] names, int index) {
        return names != null && index >= 0 && index < names.length ? names[index] : null;
    }

    public static String getBookNameByBookId(String bibleCode, int bookId) {
        BookItem bible = bibleMap.get(bibleCode);
        return bible == null ? null : nameAt(bible.getBookNameArray(), bookIndex(bible, bookId, BibleConfig.useBookNumber));
    }

    /**
     * Null also when the Bible has no abbreviations.
     */
    public static String getBookNameAbbrByBookId(String bibleCode, int bookId) {
        BookItem bible = bibleMap.get(bibleCode);
        return bible == null ? null : nameAt(bible.getBookNameAbbrArray(), bookIndex(bible, bookId, BibleConfig.useBookNumber));
    }

    public static String[] getBookNameArray(String bibleCode) {
        BookItem bible = bibleMap.get(bibleCode);
        return bible == null ? null : bible.getBookNameArray();
    }

    public static int[] getBookNumberArray(String bibleCode) {
        BookItem bible = bibleMap.get(bibleCode);
        return bible == null ? null : bible.getBookNumberArray();
    }

    public static int[] getChapterCountArray(String bibleCode) {
        BookItem bible = bibleMap.get(bibleCode);
        return bible == null ? null : bible.getChapterCountArray();
    }

    /**
     * The book's chapter count, the book given by its book number or by its position from 1; 0
     * when the Bible lacks the book.
     */
    public static int getChapterCount(String bibleCode, int bookId, boolean useBookNumber) {
        BookItem bible = bibleMap.get(bibleCode);
        if (bible == null) {
            return 0;
        }
        int index = bookIndex(bible, bookId, useBookNumber);
        int[] counts = bible.getChapterCountArray();
        return index >= 0 && index < counts.length ? counts[index] : 0;
    }

    /**
     * Book numbers count in tens (10 is the first book, 470 the 47th).
     */
    public static int bookNumberToBookId(int bookNumber) {
        return bookNumber / 10;
    }

    public static boolean getIsRTL(String bibleCode) {
        BookItem bible = bibleMap.get(bibleCode);
        return bible != null && bible.getIsRTL() == 1;
    }

    public static String getLanguage(String bibleCode) {
        BookItem bible = bibleMap.get(bibleCode);
        return bible == null ? null : bible.getLanguage();
    }

    public static String getOldTestament(String bibleCode) {
        BookItem bible = bibleMap.get(bibleCode);
        return bible == null ? null : bible.getOldTestament();
    }

    public static String getNewTestament(String bibleCode) {
        BookItem bible = bibleMap.get(bibleCode);
        return bible == null ? null : bible.getNewTestament();
    }

    public static String getBibleVersionName(String bibleCode) {
        BookItem bible = bibleMap.get(bibleCode);
        return bible == null ? null : bible.getName();
    }

    /**
     * Verse to its {start, end} seconds in the chapter's recorded audio, from the Bible's timing
     * table; null when it has none for the chapter. Each Bible here has one timing table, whatever
     * the audio type.
     */
    public static Map<Integer, Float[]> getAudioTimeMap(Context context, String bibleCode, String audioType, int bookId, int chapterId) {
        BookItem bible = bibleMap.get(bibleCode);
        if (bible == null || bible.getTimeTable() == null) {
            return null;
        }
        Map<Integer, Float[]> timeMap = new HashMap<>();
        SQLiteDatabase db = getDatabase(context, bibleCode);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select verse_id,start,end from " + bible.getTimeTable() + " where book_id = ? and chapter_id = ?",
                    new String[]{String.valueOf(bookId), String.valueOf(chapterId)});
            while (cursor.moveToNext()) {
                timeMap.put(cursor.getInt(0), new Float[]{cursor.getFloat(1), cursor.getFloat(2)});
            }
        } catch (Exception e) {
            Log.e("jalbeza", "getAudioTimeMap:" + bibleCode, e);
        } finally {
            DBUtil.closeCursor(cursor);
            DBUtil.closeDatabase(db);
        }
        return timeMap.isEmpty() ? null : timeMap;
    }

    /**
     * The chapter's comments from the Bible's comment table, read through the open database; null
     * when the Bible has no comments.
     */
    public static List<CommentInfo> getCommentList(Context context, SQLiteDatabase db, String bibleCode, int bookId, int chapterId) {
        BookItem bible = bibleMap.get(bibleCode);
        if (bible == null || bible.getComment() == null) {
            return null;
        }
        List<CommentInfo> comments = new ArrayList<>();
        Cursor cursor = db.rawQuery("select marker,content from " + bible.getComment() + " where book_id = ? and chapter_id = ?",
                new String[]{String.valueOf(bookId), String.valueOf(chapterId)});
        while (cursor.moveToNext()) {
            CommentInfo comment = new CommentInfo();
            comment.marker = cursor.getString(0);
            comment.content = cursor.getString(1);
            comments.add(comment);
        }
        DBUtil.closeCursor(cursor);
        return comments;
    }
}
