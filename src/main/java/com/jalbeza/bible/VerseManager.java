/*
 * Builds one chapter of up to three Bible versions as HTML for a WebView and links that page to
 * recorded audio, text-to-speech, bookmarks, notes, sharing and chapter navigation. selectChapter
 * saves the position and calls buildChapter, which reads each version's database, interleaves the
 * verses into a template and refills the static verseList and timing lists. It then posts an
 * "updateChapter" message to PageHandler, which calls that method by name to load the page and
 * rebuild the audio bar. Script in the page calls back through the jsInterface methods with row
 * indexes into verseList. pageHandler is created only in the constructor, and every static chapter
 * change or scroll posts through it.
 */
package com.jalbeza.bible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.AudioInfo;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.dto.TimingInfo;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.AudioSettingView;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.user.ui.login.LoginActivity;
import com.jalbeza.util.ColorMap;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.NestedScrollWebView;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerseManager {

    /**
     * Cap used when addViewHistory trims the saved history. More than 30 stored entries are cut to
     * the newest 30, and the new entry is appended after that, so the string can hold up to 31
     * entries.
     */
    static final int VIEW_HISTORY_SIZE = 30;
    /**
     * Book and chapter shown on the page. selectChapter updates them only after buildChapter
     * succeeds. Navigation, sharing, bookmarks and notes all read them.
     */
    public static int bookId = 0;
    public static int chapterId = 0;
    /**
     * Verse to scroll to once the next page has loaded. onPageFinished reads it and resets it to
     * 0, and selectChapter writes it into the history entry.
     */
    public static int needScrollVerseId = 0;

    /**
     * Version whose row the pending scroll targets. When it is non-empty, selectChapter also uses
     * it instead of the first version in the history entry.
     */
    public static String needScrollBibleCode = null;

    /**
     * Static, so that static methods can post UI work. It is replaced each time a VerseManager is
     * constructed, and it holds only weak references to the activity and manager.
     */
    private static PageHandler pageHandler;
    /**
     * Row kept while the login screen is open, so the note editor can open on the same verse when
     * login returns.
     */
    private String lastRowIndexString;
    private Activity mainActivity;

    /**
     * Verse rows of the page in display order, with the versions interleaved and headings left
     * out. Row indexes sent from page script and passed to scrollToRow are positions in this list.
     */
    static List<VerseInfo> verseList = new ArrayList<>();

    //指向最后选择的一行
    static int selectedIndex = -1;
    /**
     * Highest verse id met while building the chapter, across all versions. It is reset by
     * buildChapter and copied into the audio settings view.
     */
    static int maxVerseId = 0;
    //用于滚动页面
    static int lastAudioIndex;
    /**
     * Verse id last scrolled to by second-version audio. buildChapter sets it to -1, so the first
     * progress tick after a rebuild always scrolls.
     */
    static int lastAudioSecondIndex;

    /**
     * Timing rows of the first version, as verse id plus start and end in seconds. buildVerse adds
     * one per verse, in page order, only when that version has a timing map.
     */
    static List<TimingInfo> audioTimeList = new ArrayList<>();
    /**
     * Timing rows of every version other than the first. processAudioProgress and selectRow use
     * this list for any code that is not the first version.
     */
    static List<TimingInfo> audioTimeSecondList = new ArrayList<>();
    /**
     * Timing rows for the third version. buildVerse adds to it only when it is given a non-null
     * timing map.
     */
    static List<TimingInfo> audioTimeThirdList = new ArrayList<>();

    /**
     * Wires the floating audio button, the login result launcher and the WebView, then loads the
     * saved chapter. It must run on a thread with a looper, because PageHandler binds to the
     * looper of the constructing thread.
     */
    public VerseManager(Activity activity) {
        mainActivity = activity;
        pageHandler = new PageHandler(mainActivity, this);
        // Tapping the floating button hides the button itself and shows the full audio layout.
        ImageButton fab = mainActivity.findViewById(R.id.fab_audio_view);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.setVisibility(View.GONE);
                activity.findViewById(R.id.audioLayout).setVisibility(View.VISIBLE);
            }
        });

        // The androidx Activity Result API requires registration before the activity reaches
        // STARTED, so this constructor has to run while the activity is being created. Only result
        // code 200 reopens the pending edit. Any other result, including a cancel, drops it.
        this.loginLauncher = ((ComponentActivity) mainActivity).registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == 200) {
                            openEdit(lastRowIndexString);
                        }
                    }
                });

        // The page background is transparent so that updateVerseBackground can tile an image
        // behind it. Pinch zoom is on, but the zoom buttons are hidden.
        WebView wv = mainActivity.findViewById(R.id.verse_web_view);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled because the template calls back into this object under the name
        // jsInterface. Every @JavascriptInterface method below can be reached from page script,
        // and those calls arrive on the WebView's bridge thread.
        wv.addJavascriptInterface(this, "jsInterface");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A pending scroll is handled here and not in selectChapter, because the rows
                // exist only after the new HTML has loaded. The id is zeroed before the call so a
                // later page load does not scroll again.
                if (needScrollVerseId > 0) {
                    int verseIdValue = needScrollVerseId;
                    needScrollVerseId = 0;
                    scrollToVerse(activity, needScrollBibleCode, verseIdValue);
                }
            }

            // Both overloads cancel every link navigation, so the page stays on the chapter.
            // References and actions reach the app only through the JavaScript interface.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

        });

        initBookAndChapter();
    }

    /**
     * Restores the saved position. When no book is saved (0), it uses the first entry of the
     * version's book number array. Without such an array it uses book 1 when the testament is
     * below 2, and book 40 otherwise. That choice is saved, and the chapter defaults to 1.
     */
    public void initBookAndChapter() {
        SharedPreferences pref = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String bibleCode1 = pref.getString("first_bible_code", null);
        // first_bible_code must be saved and must be present in AudioLink.bibleMap, because its
        // testament is read without a null check.
        int testament = AudioLink.bibleMap.get(bibleCode1).getTestament();
        bookId = pref.getInt("book", 0);
        if (bookId == 0) {
            int[] bookNoArr = AudioLink.getBookNumberArray(bibleCode1);
            if (bookNoArr == null) {
                if (testament < 2) {
                    bookId = 1;
                } else {
                    bookId = 40;
                }
            } else {
                bookId = bookNoArr[0];
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("book", bookId);
            editor.apply();
        }//end if bookId
        // The chapter is not checked against the book's chapter count here. selectChapter builds
        // whatever is stored.
        chapterId = pref.getInt("chapter", 1);
        selectChapter(mainActivity, bookId, chapterId);
    }

    /**
     * Scans in list order for the first row of the given version, matched case-insensitively,
     * whose id is above startIndex and whose content is not blank. For example, ids 1, 2 and 3
     * with startIndex 2 give verse 3, and startIndex 0 gives the first non-blank verse. It returns
     * null when nothing matches.
     */
    static VerseInfo loopVerseList(String bibleCode, int startIndex, List<VerseInfo> verseListOther) {

        VerseInfo returnVerse = null;
        VerseInfo verseItem;
        for (int i = 0; i < verseListOther.size(); i++) {
            verseItem = verseListOther.get(i);
            if (verseItem.bibleCode.equalsIgnoreCase(bibleCode) && verseItem.verseId > startIndex) {
                if (verseItem.content != null && verseItem.content.trim().length() > 0) {
                    returnVerse = verseItem;
                    break;
                }
            }// end if bibleCode

        }//end for i
        return returnVerse;
    }

    /**
     * Finds the verse to speak after startVerseId. When the list runs out, repeat mode wraps to
     * the first verse of the same chapter. Otherwise the next chapter of this version alone is
     * read from the database. Its first verse is returned with the book name and chapter number in
     * front, for example "Name 4. text", so the voice announces the change.
     */
    static VerseInfo getSpeakVerse(Context context, String bibleCode, int bid, int chid, int startVerseId, boolean isRepeat, List<VerseInfo> verseList) {
        VerseInfo returnVerse = loopVerseList(bibleCode, startVerseId, verseList);

        if (returnVerse == null) {

            if (isRepeat) {
                returnVerse = loopVerseList(bibleCode, 0, verseList);
            } else {
                // No second version is passed, so the next chapter here follows only this
                // version's chapter counts.
                int[] nextBidAndChid = getNextBookIdAndChapterId(context, BibleConfig.useBookNumber, bibleCode, null, bid, chid);
                if (nextBidAndChid != null) {
                    int nextBid = nextBidAndChid[0];
                    int nextChid = nextBidAndChid[1];

                    List<VerseInfo> verseListTemp = getVerseList(context, bibleCode, nextBid, nextChid);
                    returnVerse = loopVerseList(bibleCode, 0, verseListTemp);
                    // A next chapter with no non-blank verse gives null, which ends the reading.
                    if (returnVerse != null) {
                        returnVerse.content = AudioLink.getBookNameByBookId(bibleCode, nextBid) + " " + nextChid + ". " + returnVerse.content;
                    }

                }// end if
            }// end if isRepeat
        }// end if

        return returnVerse;
    }

    /**
     * Uses the in-memory verseList only when the requested chapter is the one on screen. Any other
     * chapter is read again from the database, so speech can continue through chapters the page
     * never showed. Repeat mode comes from the audio_repeat preference.
     */
    public static VerseInfo getNextSpeakVerse(Context context, String bibleCode, int bookId, int chapterId, int verseId) {
        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean isRepeat = pref.getBoolean("audio_repeat", false);

        VerseInfo speakVerseInfo;
        if (bookId == VerseManager.bookId && chapterId == VerseManager.chapterId) {
            speakVerseInfo = VerseManager.getSpeakVerse(context, bibleCode, bookId, chapterId, verseId, isRepeat, VerseManager.verseList);

        } else {
            List<VerseInfo> verseList = getVerseList(context, bibleCode, bookId, chapterId);
            speakVerseInfo = VerseManager.getSpeakVerse(context, bibleCode, bookId, chapterId, verseId, isRepeat, verseList);
        }
        return speakVerseInfo;
    }

    /**
     * Moves selectedIndex to the next non-blank row of the given version after the current one. It
     * scrolls the page to that row and returns a copy of it with text cleaned for speech. It
     * returns null when neither the rest of this chapter nor a repeat or the next chapter gives a
     * verse.
     */
    public static VerseInfo getCurrentSpeakVerse(Activity activity, String bibleCode) {

        boolean hasRead = false;

        // selectedIndex is -1 after a chapter change, so the scan then starts at row 0.
        for (int i = selectedIndex + 1; i < verseList.size(); i++) {

            VerseInfo verseItem = verseList.get(i);
            if (verseItem.bibleCode.equalsIgnoreCase(bibleCode)) {
                if (verseItem.content != null && verseItem.content.trim().length() > 0) {
                    selectedIndex = i;
                    hasRead = true;
                    break;
                }
            }
        }

        // goNext calls selectChapter, and buildChapter runs inside it on this thread. By the time
        // goNext returns, verseList already holds the next chapter and selectedIndex is back to
        // -1.
        if (!hasRead) {
            selectedIndex = -1;
            SharedPreferences pref = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            boolean isRepeat = pref.getBoolean("audio_repeat", false);
            // With repeat on, goNext is not called because of short-circuit evaluation, and the
            // same chapter is scanned again from the top.
            if (isRepeat || goNext(activity)) {
                for (int j = selectedIndex + 1; j < verseList.size(); j++) {
                    VerseInfo verseItem = verseList.get(j);
                    if (verseItem.bibleCode.equalsIgnoreCase(bibleCode)) {
                        if (verseItem.content != null && verseItem.content.trim().length() > 0) {
                            selectedIndex = j;
                            hasRead = true;
                            break;
                        }
                    }
                }// end for j
            }// end if goNext
        }// end if !hasRead

        if (!hasRead) {
            return null;
        }

        VerseInfo returnVerseInfo = verseList.get(selectedIndex);
        scrollToVerse(activity, bibleCode, returnVerseInfo.verseId);

        String textContent = returnVerseInfo.content;
        if (returnVerseInfo.verseId == 0) {
            String bookName = AudioLink.getBookNameByBookId(bibleCode, returnVerseInfo.bookId);
            textContent = bookName + ". " + textContent;
        }
        // The order of these steps matters. Apostrophes are dropped, colons become spaces, and
        // bracketed text becomes a space. Each <f> element is removed together with its inner text
        // before the general tag strip would leave that text behind. For example, "a:b [x]
        // <f>y</f><i>z</i>" becomes "a b   z".
        textContent = textContent.replaceAll("'", "");
        textContent = textContent.replaceAll(":", " ");
        textContent = textContent.replaceAll("\\[[^\\]]+\\]", " ");
        textContent = textContent.replaceAll("<f>.*?</f>", "");
        textContent = textContent.replaceAll("<[^>]+>", "");
        textContent = textContent.toLowerCase();

        // Only the clone's content is replaced, so verseList keeps the original markup that the
        // page, share and bookmark handlers still use.
        VerseInfo verseInfoTemp = (VerseInfo) returnVerseInfo.clone();
        verseInfoTemp.content = textContent;

        return verseInfoTemp;
    }

    /**
     * Steps back one chapter from the one on screen, taking both the first and second versions
     * into account. A snackbar is shown instead when there is no earlier chapter.
     */
    public static void goPrevious(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String bibleCode1 = pref.getString("first_bible_code", null);
        String bibleCode2 = pref.getString("second_bible_code", null);
        int[] returnArray = getPreviousBookIdAndChapterId(activity, BibleConfig.useBookNumber, bibleCode1, bibleCode2, bookId, chapterId);
        if (returnArray == null) {

            Snackbar sb = Snackbar.make(Util.getActivityRootView(activity), R.string.no_previous_chapter, Snackbar.LENGTH_SHORT);
            sb.show();

            return;
        }

        int newBookId = returnArray[0];
        int newChapterId = returnArray[1];

        selectChapter(activity, newBookId, newChapterId);
    }

    /**
     * Returns true when a next position exists and selectChapter was called. It does not report
     * whether that build produced a page. With no next chapter it shows a snackbar and returns
     * false.
     */
    public static boolean goNext(Activity activity) {
        boolean returnValue = false;

        SharedPreferences pref = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String bibleCode1 = pref.getString("first_bible_code", null);
        String bibleCode2 = pref.getString("second_bible_code", null);
        int[] returnArray = getNextBookIdAndChapterId(activity, BibleConfig.useBookNumber, bibleCode1, bibleCode2, bookId, chapterId);

        if (returnArray == null) {
            Snackbar sb = Snackbar.make(Util.getActivityRootView(activity), R.string.no_next_chapter, Snackbar.LENGTH_SHORT);
            sb.show();
        } else {
            returnValue = true;
            int newBookId = returnArray[0];
            int newChapterId = returnArray[1];
            selectChapter(activity, newBookId, newChapterId);
        }
        return returnValue;
    }

    /**
     * Rebuilds the chapter on screen. Any exception is logged and reported through HttpUtil,
     * together with the version codes and the position, instead of being thrown.
     */
    public void reloadVerse(Context context) {
        try {
            selectChapter(context, bookId, chapterId);
        } catch (Exception e) {
            SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            String bibleCode1 = pref.getString("first_bible_code", null);
            String bibleCode2 = pref.getString("second_bible_code", null);
            String errorMessage = "first:" + bibleCode1
                    + " second:" + bibleCode2 + " bid:" + bookId + " cid:" + chapterId;
            HttpUtil.reportException(mainActivity, errorMessage, e);
            Log.e("BibleApp", errorMessage, e);
        }
    }

    /**
     * Maps a playback position in milliseconds to a verse through the playing version's timing
     * list. It scrolls to that row only when the verse differs from the one last scrolled to for
     * that version. Versions with no timing rows never scroll.
     */
    @SuppressLint("NonConstantResourceId")
    public void processAudioProgress(int currentPosition, String bibleCode) {
        SharedPreferences pref = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = pref.getString("first_bible_code", null);
        int verseToGo = -1;

        List<TimingInfo> timeList = null;
        int lastAudioIndexTemp = 0;
        // Any code other than the first version uses the second version's list and marker.
        if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
            timeList = VerseManager.audioTimeList;
            lastAudioIndexTemp = lastAudioIndex;
        } else {
            timeList = VerseManager.audioTimeSecondList;
            lastAudioIndexTemp = lastAudioSecondIndex;
        }

        if (timeList.isEmpty()) {
            return;
        }

        TimingInfo timingInfo;

        for (int i = 0; i < timeList.size(); i++) {
            timingInfo = timeList.get(i);
            float start = timingInfo.start;
            float end = timingInfo.end;
            // An end before its start is widened to start plus 999 seconds. For example, start
            // 40.0 and end 10.0 becomes end 1039.0, covering positions 40000 up to 1038999 ms.
            // Rows stored as 0 and 0 keep an empty range and never match.
            if (end < start) {
                end = 999f + start;
            }
            // Ranges include their start and exclude their end, and the first row that matches
            // wins. A row from 12.5 to 18.0 covers positions 12500 to 17999.
            if (currentPosition >= start * 1000 && currentPosition < end * 1000) {
                verseToGo = timingInfo.verseId;
                break;
            }// end if
        }// end for i

        if (verseToGo >= 0) {
            if (verseToGo != lastAudioIndexTemp) {
                // index stores the row plus one, so -1 means the verse is not on the page and
                // scrollToRow receives the zero-based row.
                int index = -1;
                for (int i = 0; i < VerseManager.verseList.size(); i++) {
                    VerseInfo verseItem = VerseManager.verseList.get(i);
                    if (verseItem.bibleCode.equalsIgnoreCase(bibleCode)) {
                        if (verseItem.verseId == verseToGo) {
                            index = i + 1;
                            break;
                        }
                    }
                }// end for i
                // The marker is updated only after a successful scroll, so a verse missing from
                // the page is tried again on the next tick.
                if (index >= 0 && index <= verseList.size()) {
                    scrollToRow(index - 1);
                    if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
                        lastAudioIndex = verseToGo;
                    } else {
                        lastAudioSecondIndex = verseToGo;
                    }
                }
            }// end if
        }// end if verseToGo
    }

    /**
     * Runs the page's scrollToRow function with a zero-based verseList index. Static callers reach
     * it through PageHandler's makeScrollToRow.
     */
    public void scrollToRow(int index) {

        WebView wv = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(wv, "javascript:scrollToRow(" + index + ")");

    }

    /**
     * Sets selectedIndex to the row of the given verse and version, then asks PageHandler to
     * scroll there. When no row matches, selectedIndex keeps its previous value, possibly -1, and
     * that value is sent.
     */
    public static void scrollToVerse(Context context, String bibleCode, int verseId) {
        for (int i = 0; i < verseList.size(); i++) {
            VerseInfo verseItem = verseList.get(i);
            if (verseItem.verseId == verseId && verseItem.bibleCode.equalsIgnoreCase(bibleCode)) {
                selectedIndex = i;
                break;
            }
        }// end i

        // The handler runs the scroll on the looper that built VerseManager, so this method can be
        // called from the JavaScript bridge or the speech service.
        Message msg = pageHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("action", "makeScrollToRow");
        bundle.putInt("rowIndex", selectedIndex);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Called by name from PageHandler. The name and the (Context, Bundle) signature must match the
     * "makeScrollToRow" action string and the handler's reflective lookup.
     */
    void makeScrollToRow(Context context1, Bundle bundle) {
        scrollToRow(bundle.getInt("rowIndex"));
    }

    /**
     * Uses lastNoteIndex, set by openEdit, to show the note mark on the row and to cache the saved
     * text and id. A second edit of that verse then opens with the new note. verseList must not
     * have been rebuilt since the editor opened.
     */
    public void afterSaveNote(Intent data) {
        WebView wv = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(wv, "javascript:setNoteImage(" + lastNoteIndex + ")");
        VerseInfo verseItem = VerseManager.verseList.get(lastNoteIndex);
        verseItem.noteContent = data.getStringExtra("content");
        verseItem.noteId = data.getIntExtra("noteId", 0);
    }

    /**
     * A swipe left in the page goes to the previous chapter. The page itself is reloaded through
     * PageHandler.
     */
    @JavascriptInterface
    public void onSwipeLeft() {
        goPrevious(mainActivity);
    }

    /**
     * A swipe right in the page goes to the next chapter.
     */
    @JavascriptInterface
    public void onSwipeRight() {
        goNext(mainActivity);
    }

    /**
     * Saves or removes a bookmark for the row. The color is the text between the first underscore
     * and the first dot of the image path, so "img/bm_yellow.png" gives "yellow". The book name
     * comes from the static bookId and not from the row.
     */
    @JavascriptInterface
    public void clickBookmark(String rowIndex, String checked, String filePath) {

        int index = Integer.parseInt(rowIndex);
        boolean isChecked = "true".equalsIgnoreCase(checked);

        VerseInfo verseItem = verseList.get(index);
        String bookName = AudioLink.getBookNameByBookId(verseItem.bibleCode, bookId);
        String verseContent = verseList.get(index).content;

        String backgroundColor = filePath.substring(filePath.indexOf("_") + 1, filePath.indexOf("."));
        BookmarksActivity.bookmark(mainActivity, bookName, verseContent, bookId, chapterId, verseItem.verseId, verseItem.bibleCode, isChecked,
                backgroundColor);

    }

    /**
     * Notes need a signed-in user. Without a saved User, the row is remembered and the login
     * screen is launched. Otherwise the editor opens at once.
     */
    @JavascriptInterface
    public void clickEdit(String rowIndex) {
        SharedPreferences pref = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String user = pref.getString("User", null);
        if (user == null) {

            Intent loginIntent = new Intent(mainActivity, LoginActivity.class);
            this.lastRowIndexString = rowIndex;
            loginLauncher.launch(loginIntent);
        } else {

            openEdit(rowIndex);
        }
    }

    static int lastNoteIndex;

    /**
     * Opens the note dialog for the row. It starts with the existing note text, or with a
     * reference such as "Name 3:16" when the verse has no note. The dialog is shown on the UI
     * thread, because this method can be reached from the JavaScript bridge thread.
     */
    void openEdit(String rowIndex) {

        int index = Integer.parseInt(rowIndex);

        lastNoteIndex = index;

        final VerseInfo verseItem = verseList.get(index);
        final String bookName = AudioLink.getBookNameByBookId(verseItem.bibleCode, bookId);
        final String bookAndVerse = bookName + " " + VerseManager.chapterId + ":" + verseItem.verseId;
        String content = bookAndVerse;
        if (verseItem.noteContent != null) {
            content = verseItem.noteContent;
        }
        final String firstContent = content;

        // The position values are read again when run() executes, which may be after a chapter
        // change in between.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotesActivity.showEditNoteDialog(mainActivity, verseItem.noteId, bookId, chapterId, verseItem.verseId, verseItem.bibleCode, bookName,
                        firstContent);
            }// end run
        });// end runOnUiThread
    }

    /**
     * Shares the row as plain text in the form "Name 3:16" followed by a newline and the verse
     * with its markup removed. The system chooser's title repeats the reference.
     */
    @JavascriptInterface
    public void clickShare(String rowIndex) {
        int index = Integer.parseInt(rowIndex);
        VerseInfo verseItem = verseList.get(index);
        String bookName = AudioLink.getBookNameByBookId(verseItem.bibleCode, bookId);
        String shareContent = verseItem.content;
        //去掉html
        shareContent = shareContent.replaceAll("<[^>]+>", "");
        shareContent = bookName + " " + VerseManager.chapterId + ":" + verseItem.verseId + " \n" + shareContent;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        shareIntent.setType("text/plain");
        String chooserTitle = mainActivity.getResources().getString(R.string.share_verse) + ":" + bookName
                + " " + VerseManager.chapterId + ":" + verseItem.verseId;
        mainActivity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    /**
     * Forwards the two strings from the page to AudioUtil's openStrongItem. The method is looked
     * up by name with parameter types Activity, String and String.
     */
    @JavascriptInterface
    public void clickStrong(String type, String num) {

        Util.invokeStaticMethod("openStrongItem", AudioUtil.class, new Class[]{Activity.class, String.class, String.class}, new Object[]{mainActivity, type, num});

    }

    /**
     * Parses the first "B:<book> <chapter>:<verse>" in the link text. For example, "B:43 3:16"
     * gives book 43, chapter 3 and verse 16. The book number becomes a book id unless book numbers
     * are in use, and a result of 0 or less is ignored.
     */
    @JavascriptInterface
    public void clickReference(String location, String fromBibleCode) {
        Pattern pattern = Pattern.compile("B:(\\d+)\\s(\\d+):(\\d+)");
        Matcher matcher = pattern.matcher(location);
        if (matcher.find()) {
            int book = Integer.parseInt(matcher.group(1));
            int chapter = Integer.parseInt(matcher.group(2));
            int verse = Integer.parseInt(matcher.group(3));
            if (!BibleConfig.useBookNumber) {
                book = AudioLink.bookNumberToBookId(book);
            }

            // The scroll target is set before selectChapter so that onPageFinished scrolls to the
            // verse once the new page loads. A failed build shows an error snackbar instead.
            if (book > 0) {
                needScrollBibleCode = fromBibleCode;
                needScrollVerseId = verse;
                boolean result = selectChapter(mainActivity, book, chapter);
                if (!result) {

                    Snackbar.make(Util.getActivityRootView(mainActivity), R.string.go_chapter_error, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Plays from the tapped row with per-verse repeat.
     */
    @JavascriptInterface
    public void clickPlayRepeat(String rowIndexStr) {
        playFromVerse(rowIndexStr, AudioPlayer.REPEAT_MODE_VERSE);
    }

    /**
     * Plays from the tapped row in the default mode.
     */
    @JavascriptInterface
    public void clickPlay(String rowIndexStr) {
        playFromVerse(rowIndexStr, AudioPlayer.REPEAT_MODE_DEFAULT);
    }

    /**
     * Versions without audio entries or an audio URL are read with TTS starting at the tapped
     * verse. Otherwise the recorded audio is stopped if it belongs to another chapter, paused when
     * it is playing, and restarted from the row's audio view.
     */
    void playFromVerse(String rowIndexStr, int repeat) {
        int rowIndex = Integer.parseInt(rowIndexStr);
        VerseInfo verseItem = verseList.get(rowIndex);
        BookItem currentBookItem = AudioLink.bibleMap.get(verseItem.bibleCode);
        if (currentBookItem != null && currentBookItem.getAudioArray() == null && currentBookItem.getAudioUrl() == null) {
            String content = SpeakPlayService.convertVerseContent(verseItem.content);
            speakFromVerse(verseItem.bibleCode, verseItem.bookId, verseItem.chapterId, verseItem.verseId, content);
        } else {

            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            // The book and chapter stored in the player are compared with the page. Audio from
            // another chapter is stopped, and audio of this chapter is only paused before the
            // row's view takes over.
            int bid = (int) audioPlayer.getParam("bookId");
            int chid = (int) audioPlayer.getParam("chapterId");

            if (bid != bookId || chid != chapterId) {
                audioPlayer.stop();
            }
            if (audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING) {
                audioPlayer.pause();
            }
            // Finds the view by the "audio_view_<code>" tag that updateAudioPanel assigns.
            AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + verseItem.bibleCode);
            audioView.startPlayAudio(repeat);
        }

    }

    /**
     * Walks back through view_history, a "$"-joined list of "code#book#chapter#verse" entries with
     * the newest last. Entries for the tapped row's chapter are popped and skipped. The first
     * other chapter is opened with its verse as the scroll target, and the rest of the stack is
     * saved. Example: "A#1#1#0$A#1#2#5$A#1#3#0" on chapter 3 opens chapter 2 at verse 5 and saves
     * "A#1#1#0".
     */
    @JavascriptInterface
    public void clickChapterBack(String rowIndex) {
        int index = Integer.parseInt(rowIndex);
        VerseInfo verseItem = verseList.get(index);

        SharedPreferences pref = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        String viewHistoryStr = pref.getString("view_history", "");

        // An empty history splits into a single empty string, which fails the format check below
        // and shows the no-previous-chapter message.
        String[] strings = viewHistoryStr.split("\\$");

        Stack<String> stack = new Stack<String>();

        for (int i = 0; i < strings.length; i++) {
            stack.push(strings[i]);
        }

        while (true) {
            String value = stack.pop();
            if (value == null) {
                break;
            }

            //防止出错
            if (!value.matches("\\S+#\\d+#\\d+#\\d+")) {
                // A malformed entry stops the walk without saving, so the history stays as it was.
                Snackbar.make(Util.getActivityRootView(mainActivity), R.string.no_previous_chapter, Snackbar.LENGTH_SHORT).show();
                break;
            }

            String[] valueArray = value.split("#");

            String bibleCode = valueArray[0];
            int bid = Integer.parseInt(valueArray[1]);
            int chid = Integer.parseInt(valueArray[2]);
            int scrollId = Integer.parseInt(valueArray[3]);

            // Only book and chapter are compared, so entries that differ just by version or verse
            // count as the current chapter and are skipped.
            if (verseItem.bookId != bid || verseItem.chapterId != chid) {
                needScrollBibleCode = bibleCode;
                needScrollVerseId = scrollId;

                SharedPreferences.Editor editor = pref.edit();
                // The saved history is the stack after popping, so the entry jumped to is removed.
                editor.putString("view_history", TextUtils.join("$", stack));
                editor.apply();

                selectChapter(mainActivity, bid, chid);

                break;
            } else {
                // When only entries for the current chapter were left, the message is shown and
                // nothing is saved, so those entries stay in the history.
                if (stack.size() == 0) {

                    Snackbar.make(mainActivity.findViewById(R.id.main_layout), R.string.no_previous_chapter, Snackbar.LENGTH_SHORT).show();
                    break;
                }
            }
        }// end while

    }

    /**
     * Called from the page when a row is tapped, with the tapped word if there is one. The word is
     * passed to AudioUtil's onClickWord. It also prepares TTS and recorded audio to start from
     * this row.
     */
    @JavascriptInterface
    public void selectRow(int rowIndex, String word) {
        if (rowIndex < 0 || rowIndex > (verseList.size() - 1)) {
            return;
        }
        // Setting selectedIndex one before the row makes the next getCurrentSpeakVerse call start
        // speaking at this row. For example, tapping row 4 sets 3, and the scan then begins at row
        // 4.
        selectedIndex = rowIndex - 1;

        VerseInfo verseItem = verseList.get(rowIndex);

        if (word != null && word.length() > 0) {
            Util.invokeStaticMethod("onClickWord", AudioUtil.class,
                    new Class[]{Context.class, String.class, Integer.class, Integer.class, Integer.class, String.class},
                    new Object[]{mainActivity, verseItem.bibleCode, verseItem.bookId, verseItem.chapterId,
                            verseItem.verseId, word});
        }
        SharedPreferences pref = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String bibleCode1 = pref.getString("first_bible_code", null);
        List<TimingInfo> timeList = null;

        // Recording the verse as already scrolled stops processAudioProgress from scrolling again
        // while the audio is still inside this verse.
        if (verseItem.bibleCode.equalsIgnoreCase(bibleCode1)) {
            timeList = VerseManager.audioTimeList;
            // These fields hold verse ids, compared in processAudioProgress.
            lastAudioIndex = verseItem.verseId;
        } else {
            timeList = VerseManager.audioTimeSecondList;
            lastAudioSecondIndex = verseItem.verseId;
        }

        // A verse id above the number of timing rows returns without setting a play range. For
        // example, verse 30 with 25 timing rows returns, and so does any verse when the list is
        // empty.
        if (verseItem.verseId > timeList.size()) {
            return;
        }

        if (timeList.size() > 0) {

            for (int i = 0; i < timeList.size(); i++) {
                TimingInfo audioTime = timeList.get(i);

                if (audioTime.verseId == verseItem.verseId) {
                    float start = audioTime.start;
                    AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + verseItem.bibleCode);
                    // Seconds become milliseconds: start 12.5 gives 12500. Both values are
                    // truncated to int.
                    audioView.verseStartPlayTime = (int) (start * 1000);
                    audioView.verseEndPlayTime = (int) (audioTime.end * 1000);
                    break;
                }
            }
        }
    }// end selectRow

    /**
     * Applies the saved font size only when it is between 10 and 50, with 18 as the default. A
     * stored value outside that range leaves the current size. It also applies the toolbar_scroll
     * flag, default true, and the background.
     */
    public void updateUISetting() {
        Context context = mainActivity.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int fontSize = pref.getInt("font_size", 18);
        NestedScrollWebView wv = mainActivity.findViewById(R.id.verse_web_view);
        if (fontSize >= 10 && fontSize <= 50) {
            wv.getSettings().setDefaultFontSize(fontSize);
        }// end if fontSize

        wv.toolbarScroll = pref.getBoolean("toolbar_scroll", true);
        updateVerseBackground(wv);

    }

    /**
     * In the light theme, the page background tiles the drawable "background<N+1>", where N is the
     * saved index, so index 0 uses background1. Other themes get a transparent background.
     */
    @SuppressWarnings("deprecation")
    void updateVerseBackground(NestedScrollWebView wv) {
        int bgIndex = mainActivity.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getInt("background", 0);
        // getIdentifier returns 0 when no drawable has that name.
        int bgId = mainActivity.getResources().getIdentifier("background" + (bgIndex + 1), "drawable", mainActivity.getPackageName());
        if (ColorMap.getInstance(mainActivity).getAppThemeResource() == R.style.AppTheme_Light) {
            Bitmap backgroundBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), bgId);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mainActivity.getResources(), backgroundBitmap);
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            wv.setBackground(bitmapDrawable);
        } else {
            wv.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    /**
     * Appends "code#book#chapter#verse" to the "$"-separated view_history unless the string
     * already ends with that entry, so reloading the same position adds nothing.
     */
    static void addViewHistory(Context context, String bibleCode, int bid, int chid, int verseId) {
        String newHistory = bibleCode + "#" + bid + "#" + chid + "#" + verseId;
        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String viewHistory = pref.getString("view_history", "");

        if (!viewHistory.endsWith(newHistory)) {
            // An empty history splits into one empty string, which is not trimmed. The length
            // check below then stores the new entry alone, with no leading "$".
            String[] strings = viewHistory.split("\\$");
            if (strings.length > VIEW_HISTORY_SIZE) {
                strings = Arrays.copyOfRange(strings, strings.length - VIEW_HISTORY_SIZE, strings.length);
                viewHistory = TextUtils.join("$", strings);
            }// end if size

            if (viewHistory.length() == 0) {
                viewHistory = newHistory;
            } else {
                viewHistory = viewHistory + "$" + newHistory;
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("view_history", viewHistory);
            editor.apply();
        }// end if
    }

    /**
     * Saves the position, builds the chapter and, on success, posts the HTML to PageHandler as
     * "updateChapter" and records history. The database work runs on the calling thread. It
     * returns false when buildChapter gives null.
     */
    public static boolean selectChapter(Context context, int bid, int chid) {
        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = pref.getString("first_bible_code", null);
        String secondBibleCode = pref.getString("second_bible_code", null);
        String thirdBibleCode = pref.getString("third_bible_code", null);

        // The position is written before the build, so it is saved even when the build fails, and
        // the next start tries the same chapter.
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("book", bid);
        editor.putInt("chapter", chid);
        editor.apply();

        String html = buildChapter(context, bid, chid, firstBibleCode, secondBibleCode, thirdBibleCode);
        if (html != null) {
            // At this point buildChapter has already refilled verseList, so the speech position
            // restarts at the top of the new rows.
            selectedIndex = -1;
            VerseManager.bookId = bid;
            VerseManager.chapterId = chid;

            Message msg = pageHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("book", bid);
            bundle.putInt("chapter", chid);
            bundle.putString("action", "updateChapter");
            bundle.putString("template", html);
            msg.setData(bundle);
            msg.sendToTarget();

            // The history entry uses needScrollBibleCode when it is non-empty, otherwise the first
            // version. It uses the pending needScrollVerseId, which is 0 when no scroll is
            // pending.
            String toAddBibleCode = firstBibleCode;

            if (needScrollBibleCode != null && needScrollBibleCode.isEmpty() == false) {
                toAddBibleCode = needScrollBibleCode;
            }

            addViewHistory(context, toAddBibleCode, bid, chid, needScrollVerseId);

            return true;
        }
        return false;
    }

    /**
     * Called by name from PageHandler on its looper. It applies the display settings, loads the
     * HTML, then refreshes the toolbar title and the audio bar.
     */
    void updateChapter(Context context, Bundle bundle) {
        String html = bundle.getString("template");
        int bid = bundle.getInt("book");
        int chid = bundle.getInt("chapter");

        WebView wv = mainActivity.findViewById(R.id.verse_web_view);
        updateUISetting();
        // The base URL makes relative paths inside the template resolve against the app's bundled
        // html assets.
        wv.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "UTF-8", null);
        updateToolbarTitle(bid, chid);
        updateDownloadButton(context);
    }

    /**
     * Reads one chapter of one version in the version's configured order (rowid by default) and
     * column (content by default). Each row goes through AudioUtil's convertVerse when that
     * returns non-null. It returns null for an unknown version. Unlike buildVerse, it keeps
     * heading rows with verse id 0.
     */
    public static List<VerseInfo> getVerseList(Context context, String bibleCode, int bookId, int chapterId) {
        SQLiteDatabase sqLiteDatabase = AudioLink.getDatabase(context, bibleCode);
        BookItem selectedBookItem = AudioLink.bibleMap.get(bibleCode);
        if (selectedBookItem == null) {
            return null;
        }
        String tableName = selectedBookItem.getTableName(context);
        String dbColumn = selectedBookItem.getColumn();
        // An empty or missing column setting falls back to "content".
        if (dbColumn == null || dbColumn.length() <= 0) {
            dbColumn = "content";
        }
        String order = selectedBookItem.getOrderBy();
        if (order == null || order.equalsIgnoreCase("")) {
            order = "rowid";
        }

        // A failing query is only logged, so callers can receive an empty or partial list instead
        // of an exception.
        List<VerseInfo> verseList = new ArrayList<VerseInfo>();

        String bookColumnName = "book_id";
        if (BibleConfig.useBookNumber) {
            bookColumnName = "book_number";
        }

        String sql_query = "select verse_id," + dbColumn + " from " + tableName + " where " + bookColumnName + " = " + bookId + " and chapter_id = " + chapterId
                + " order by " + order;
        try {
            Cursor c = sqLiteDatabase.rawQuery(sql_query, null);

            while (c != null && c.moveToNext()) {
                int verseId = c.getInt(0);
                String line = c.getString(1);
                Object contentObj = Util.invokeStaticMethod("convertVerse", AudioUtil.class,
                        new Class[]{Context.class, String.class, String.class},
                        new Object[]{context, bibleCode, line});

                if (contentObj != null) {
                    line = (String) contentObj;
                }

                VerseInfo verseItemTemp = new VerseInfo(bookId, chapterId, verseId, bibleCode);
                verseItemTemp.content = line;

                verseList.add(verseItemTemp);
            }
            // The database is closed in finally, whether or not the query fails.
            DBUtil.closeCursor(c);

        } catch (Exception e) {
            Log.e("BibleApp", "getVerseById " + bookId + " " + chapterId, e);

        } finally {
            DBUtil.closeDatabase(sqLiteDatabase);
        }

        return verseList;
    }

    /**
     * Returns the full chapter HTML for up to three versions. It returns null when the first
     * version has no name for the book, or when its database cannot be opened. Except on the first
     * null return, it clears and refills verseList, the first two timing lists and maxVerseId, and
     * sets both audio markers to -1, before PageHandler loads the page.
     */
    static String buildChapter(Context context, int bookId, int chapterId, String bibleCode1, String bibleCode2, String bibleCode3) {
        String bookName = AudioLink.getBookNameByBookId(bibleCode1, bookId);
        if (bookName == null) {
            return null;
        }
        lastAudioIndex = -1;
        lastAudioSecondIndex = -1;
        maxVerseId = 0;
        verseList.clear();
        audioTimeList.clear();
        audioTimeSecondList.clear();

        // The template holds tokens such as #content#, #comment#, #dir#, #contentfontsize# and the
        // color tokens, all replaced below.
        String styleContent = new String(Util.readFileFromAssets(context, "html/template.html"));

        StringBuilder theBuilder = new StringBuilder();
        List<String> bibleCodeArray = new ArrayList<String>();

        bibleCodeArray.add(bibleCode1);
        // The page is right-to-left when either the first or the second version is right-to-left.
        boolean isRTL = AudioLink.getIsRTL(bibleCode1);

        if (bibleCode2 != null) {
            bibleCodeArray.add(bibleCode2);
            if (AudioLink.getBookNameArray(bibleCode2) != null) {
                String bookName2 = AudioLink.getBookNameByBookId(bibleCode2, bookId);
                // The title joins both book names when they differ, ignoring case. For example,
                // "Name1(Name2) 3".
                if (bookName2 != null && !bookName2.isEmpty() && !bookName.equalsIgnoreCase(bookName2)) {
                    bookName = bookName + "(" + bookName2 + ")";
                }
            }

            if (isRTL == false) {
                isRTL = AudioLink.getIsRTL(bibleCode2);
            }

        }//end if bibleCode2

        String bookAndChapter = bookName + " " + chapterId;

        theBuilder.append("<h3 class='title'>" + bookAndChapter + "</h3>");

        List<BookmarksActivity.BookmarkInfo> bookmarkList = BookmarksActivity.getBookmarkList(context, bookId, chapterId, bibleCodeArray);
        List<NotesActivity.NoteInfo> notesList = NotesActivity.getNoteList(context, bookId, chapterId, bibleCodeArray);

        StringBuilder commentBuilder = new StringBuilder();
        SQLiteDatabase sqLiteDatabase = null;
        SQLiteDatabase sqLiteDatabase2 = null;
        SQLiteDatabase sqLiteDatabase3 = null;
        try {
            sqLiteDatabase = AudioLink.getDatabase(context, bibleCode1);

            sqLiteDatabase2 = AudioLink.getDatabase(context, bibleCode2);

            sqLiteDatabase3 = AudioLink.getDatabase(context, bibleCode3);

            // A missing first database aborts the build. The audio error broadcast is sent and null
            // is returned, so selectChapter reports failure. The finally block still closes
            // whatever was opened. A missing second database is dropped in buildBilingualVerse.
            if (sqLiteDatabase == null) {
                Intent intent = new Intent();
                intent.setAction("com.jalbeza.audio");
                intent.putExtra("status", "onAudioError");
                intent.putExtra("errorMessage", context.getResources().getString(R.string.select_bible_tips));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                return null;
            }
            buildBilingualVerse(context, bookId, chapterId, theBuilder, bibleCode1, bibleCode2, bibleCode3, sqLiteDatabase, sqLiteDatabase2, sqLiteDatabase3, bookmarkList, notesList);

            // Comment paragraphs carry m="<code>_<marker>" so that the page can match each comment
            // to the marker of the right version.
            List<CommentInfo> commentList = AudioLink.getCommentList(context, sqLiteDatabase, bibleCode1, bookId, chapterId);
            CommentInfo commentItem;

            for (int m = 0; commentList != null && m < commentList.size(); m++) {

                commentItem = commentList.get(m);

                commentBuilder.append("<p m='" + bibleCode1 + "_" + commentItem.marker + "'>" + commentItem.content + "</p>");

            }//end second for

            // Comments are collected for the first two versions only.
            if (bibleCode2 != null) {

                commentList = AudioLink.getCommentList(context, sqLiteDatabase2, bibleCode2, bookId, chapterId);
                for (int m = 0; commentList != null && m < commentList.size(); m++) {

                    commentItem = commentList.get(m);

                    commentBuilder.append("<p m='" + bibleCode2 + "_" + commentItem.marker + "'>" + commentItem.content + "</p>");

                }//end second for
            }
        } catch (Exception e) {
            Log.e("BibleApp", "bc1:" + bibleCode1 + " bc2:" + bibleCode2 + " bc3:" + bibleCode3 + " book:" + bookId + " chapter:"
                    + chapterId, e);
        } finally {
            DBUtil.closeDatabase(sqLiteDatabase, sqLiteDatabase2, sqLiteDatabase3);
        }

        // Dark-theme colors are the defaults, and the light theme overrides all five.
        String titleColor = "white";
        String firstColor = "white";
        String secondColor = "#ccffff";
        String storyColor = "white";

        String verseNumberColor = "#ffcccc";
        if (ColorMap.getInstance(context).getAppThemeResource() == R.style.AppTheme_Light) {
            titleColor = "red";
            firstColor = "black";
            secondColor = "#0E628C";
            storyColor = "black";
            verseNumberColor = "blue";
        }

        String html = styleContent.replace("#title_color#", titleColor).replace("#first_color#", firstColor)
                .replace("#second_color#", secondColor)
                .replace("#story_color#", storyColor).replace("#verse_number_color#", verseNumberColor);

        String contentFontSize = "1.2em";
        html = html.replace("#content#", theBuilder.toString()).replace("#contentfontsize#", contentFontSize)
                .replace("#comment#", commentBuilder.toString());

        // The dir, lang and xml:lang attributes are set to rtl and "ar" whenever the page is
        // right-to-left, and left empty otherwise.
        if (isRTL) {
            html = html.replace("#dir#", "lang=\"ar\" xml:lang=\"ar\" dir=\"rtl\"");
        } else {
            html = html.replace("#dir#", "");
        }

        return html;
    }// end buildChapter

    /**
     * Writes the verses of up to three versions into theBuilder, interleaved by round. In each
     * round every cursor advances until it writes one verse, so verse 1 of each version comes
     * before verse 2. If the first version has 3 verses and the second has 2, the order is 1a 1b
     * 2a 2b 3a. Headings are held back and written with the next verse of their version.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})

    static void buildBilingualVerse(Context context, Integer bookId, Integer chapterId, StringBuilder theBuilder, String bibleCode1, String bibleCode2,
                                    String bibleCode3, SQLiteDatabase sqLiteDatabase1, SQLiteDatabase sqLiteDatabase2, SQLiteDatabase sqLiteDatabase3,
                                    List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> notesList) {
        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // audioUrlMap is cleared on every build, so updateAudioPanel sees only this chapter's
        // entries.
        audioUrlMap.clear();
        // Keys take the form "code_book_chapter", for example "X_1_3". updateAudioPanel rebuilds
        // the same key.
        String cacheKey = String.join("_", bibleCode1, String.valueOf(bookId), String.valueOf(chapterId));
        AudioInfo audioInfo1 = getAudioUrl(context, bookId, chapterId, bibleCode1);
        audioUrlMap.put(cacheKey, audioInfo1);

        boolean noTiming1 = false;
        String audioType1 = pref.getString("audio_type_" + bibleCode1, null);
        BookItem currentBookItem = AudioLink.bibleMap.get(bibleCode1);
        // The first version must be in AudioLink.bibleMap. Its dictionary flag, order, table and
        // column are read without a null check.
        boolean hasDict1 = currentBookItem.isHasDict();
        Map<Integer, Float[]> audioTimeMap1 = null;

        String orderSqlTemp1 = currentBookItem.getOrderBy();
        if (orderSqlTemp1 == null || orderSqlTemp1.equalsIgnoreCase("")) {
            orderSqlTemp1 = "rowid";
        }
        String whereBookColumn = "book_id";
        // noTiming is true when the version has no audio URL for this chapter.
        noTiming1 = audioInfo1 == null;

        audioTimeMap1 = AudioLink.getAudioTimeMap(context, bibleCode1, audioType1, bookId, chapterId);

        boolean noTiming2 = false;
        boolean noTiming3 = false;
        String tableName1 = currentBookItem.getTableName(context);

        String column1 = currentBookItem.getColumn();
        if (column1 == null || column1.length() <= 0) {
            column1 = "content";
        }

        // One book column is used for all three versions, chosen by the global useBookNumber
        // setting.
        if (BibleConfig.useBookNumber) {
            whereBookColumn = "book_number";
        }

        String query1 = "select verse_id," + column1 + " from " + tableName1 + " where " + whereBookColumn + "= " + bookId + " and chapter_id = " + chapterId
                + " order by " + orderSqlTemp1;
        Cursor c1 = sqLiteDatabase1.rawQuery(query1, null);

        Cursor c2 = null;
        Cursor c3 = null;

        Map<Integer, Float[]> audioTimeMap2 = null;
        Map<Integer, Float[]> audioTimeMap3 = null;

        boolean hasDict2 = false;
        boolean hasDict3 = false;
        boolean hasData1 = false;
        boolean hasData2 = false;
        boolean hasData3 = false;

        // The second version reuses column1, tableName1 and query1, which are overwritten with its
        // own settings.
        if (bibleCode2 != null) {
            String cacheKey2 = String.join("_", bibleCode2, String.valueOf(bookId), String.valueOf(chapterId));
            AudioInfo audioInfo2 = getAudioUrl(context, bookId, chapterId, bibleCode2);
            audioUrlMap.put(cacheKey2, audioInfo2);
            noTiming2 = audioInfo2 == null;
            currentBookItem = AudioLink.bibleMap.get(bibleCode2);

            hasDict2 = currentBookItem.isHasDict();
            column1 = currentBookItem.getColumn();
            if (column1 == null || column1.length() == 0) {
                column1 = "content";
            }

            String orderSqlTemp2 = currentBookItem.getOrderBy();
            if (orderSqlTemp2 == null || orderSqlTemp2.equalsIgnoreCase("")) {
                orderSqlTemp2 = "rowid";
            }
            tableName1 = currentBookItem.getTableName(context);

            String audioType2 = pref.getString("audio_type_" + bibleCode2, null);
            audioTimeMap2 = AudioLink.getAudioTimeMap(context, bibleCode2, audioType2, bookId, chapterId);

            query1 = "select verse_id," + column1 + " from " + tableName1 + " where " + whereBookColumn + "= " + bookId + " and chapter_id = " + chapterId
                    + " order by " + orderSqlTemp2;

            // When the second database is missing, the second version is removed from preferences,
            // so later chapters load without it. c2 stays null and the loop skips that version.
            if (sqLiteDatabase2 == null) {
                //语言包出错，不显示第二语言
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("second_bible_code");
                editor.apply();
            } else {
                c2 = sqLiteDatabase2.rawQuery(query1, null);
            }
        }

        if (bibleCode3 != null) {
            String cacheKey3 = String.join("_", bibleCode3, String.valueOf(bookId), String.valueOf(chapterId));
            AudioInfo audioInfo3 = getAudioUrl(context, bookId, chapterId, bibleCode3);
            audioUrlMap.put(cacheKey3, audioInfo3);
            noTiming3 = audioInfo3 == null;
            currentBookItem = AudioLink.bibleMap.get(bibleCode3);
            hasDict3 = currentBookItem.isHasDict();
            tableName1 = currentBookItem.getTableName(context);
            // The third version always reads the "content" column ordered by verse_id, not its
            // configured column and order. No timing map is loaded for it.
            query1 = "select verse_id,content from " + tableName1 + " where " + whereBookColumn + "= " + bookId + " and chapter_id = " + chapterId
                    + " order by verse_id";

            // A missing third database leaves c3 null, and the loop skips that version.
            if (sqLiteDatabase3 != null) {
                c3 = sqLiteDatabase3.rawQuery(query1, null);
            }

        }

        // each pass writes the next verse of every version, headings kept with the verse that follows them
        while (true) {
            // The flags are reset each round, and the loop stops only after a round in which no
            // cursor gave a row.
            hasData1 = false;
            hasData2 = false;
            hasData3 = false;
            StringBuilder trBuilder = new StringBuilder();

            // The inner loop keeps reading while rows are headings, and breaks once buildVerse
            // writes a verse.
            while (c1 != null && c1.moveToNext()) {
                hasData1 = true;
                AudioInfo audioInfoTemp = new AudioInfo();
                audioInfoTemp.setHasVerse(true);
                // This marker is set when the cursor gives any row, heading or verse.
                // updateAudioPanel uses it to decide whether TTS makes sense.
                audioUrlMap.put(bibleCode1 + "_" + bookId + "_" + chapterId + "_has_verse", audioInfoTemp);
                boolean result = buildVerse(context, c1, bookId, chapterId, "First", audioTimeMap1, audioTimeList, bibleCode1, bookmarkList,
                        notesList, theBuilder, trBuilder, noTiming1, hasDict1);
                if (result == true) {
                    break;
                }
            }// end while c1

            // A fresh trBuilder for each version keeps one version's headings from being attached
            // to another version's verse.
            trBuilder = new StringBuilder();
            while (c2 != null && c2.moveToNext()) {
                hasData2 = true;
                AudioInfo audioInfoTemp = new AudioInfo();
                audioInfoTemp.setHasVerse(true);
                audioUrlMap.put(bibleCode2 + "_" + bookId + "_" + chapterId + "_has_verse", audioInfoTemp);
                boolean result = buildVerse(context, c2, bookId, chapterId, "Second", audioTimeMap2, audioTimeSecondList, bibleCode2, bookmarkList,
                        notesList, theBuilder, trBuilder, noTiming2, hasDict2);
                if (result == true) {
                    break;
                }
            }// end while c2

            trBuilder = new StringBuilder();
            while (c3 != null && c3.moveToNext()) {
                hasData3 = true;
                AudioInfo audioInfoTemp = new AudioInfo();
                audioInfoTemp.setHasVerse(true);
                audioUrlMap.put(bibleCode3 + "_" + bookId + "_" + chapterId + "_has_verse", audioInfoTemp);
                boolean result = buildVerse(context, c3, bookId, chapterId, "Third", audioTimeMap3, audioTimeThirdList, bibleCode3, bookmarkList,
                        notesList, theBuilder, trBuilder, noTiming3, hasDict3);
                if (result == true) {
                    break;
                }
            }// end while c3

            if (hasData1 == false && hasData2 == false && hasData3 == false) {
                break;
            }
        }// end while true

        DBUtil.closeCursor(c1, c2, c3);

    }// end buildBilingualVerse

    /**
     * Converts one cursor row and returns true only when the row is a verse, meaning an id above
     * 0. A verse paragraph is written after any pending heading in trBuilder and added to
     * verseList. An example result is "<p class='bookmark_red underline sync second'
     * bc='X'><span>5</span>&nbsp;text</p>".
     */
    static boolean buildVerse(Context context, Cursor c, int bookId, int chapterId, String verseTag, Map<Integer, Float[]> audioTimeMap, List<TimingInfo> audioTimeList,
                              String bibleCode, List<BookmarksActivity.BookmarkInfo> bookmarkList,
                              List<NotesActivity.NoteInfo> notesList, StringBuilder theBuilder,
                              StringBuilder trBuilder, boolean noTiming, boolean hasDict) {
        boolean hasData = false;
        int verseId = c.getInt(0);
        String line = c.getString(1);

        // convertVerse is looked up by name on AudioUtil. A null result keeps the text from the
        // database.
        Object contentObj = Util.invokeStaticMethod("convertVerse", AudioUtil.class,
                new Class[]{Context.class, String.class, String.class},
                new Object[]{context, bibleCode, line});

        if (contentObj != null) {
            line = (String) contentObj;
        }
        if (verseId > 0) {
            if (verseId > maxVerseId) {
                maxVerseId = verseId;
            }
            // With a timing map, every verse adds a row. A verse missing from the map gets 0 and
            // 0, and processAudioProgress never matches such a row.
            if (audioTimeMap != null) {
                Float[] timeArray = audioTimeMap.get(verseId);
                float start1 = 0.0f;
                float end1 = 0.0f;
                if (timeArray != null) {
                    start1 = timeArray[0];
                    end1 = timeArray[1];
                }
                audioTimeList.add(new TimingInfo(verseId, start1, end1));
            }

            VerseInfo verseItemTemp = new VerseInfo(bookId, chapterId, verseId, bibleCode);
            List<String> classArray = new ArrayList<String>();

            // Only the first bookmark and the first note that match the verse and version are
            // used.
            for (int m = 0; m < bookmarkList.size(); m++) {
                BookmarksActivity.BookmarkInfo aBookmarkInfo = bookmarkList.get(m);

                if (aBookmarkInfo.verseId == verseId && aBookmarkInfo.bibleCode.equals(bibleCode)) {
                    String bookmarkClass = "bookmark_" + aBookmarkInfo.color;
                    classArray.add(bookmarkClass);
                    break;
                }// end if
            }// end for m

            for (int m = 0; m < notesList.size(); m++) {

                NotesActivity.NoteInfo aNoteInfo = notesList.get(m);
                if (aNoteInfo.verseId == verseId && aNoteInfo.bibleCode.equals(bibleCode)) {
                    String noteClass = "underline";
                    classArray.add(noteClass);
                    verseItemTemp.noteId = aNoteInfo.id;
                    verseItemTemp.noteContent = aNoteInfo.content;
                    break;
                }
            }//end for m

            // The "sync" class is added both when timings exist and when the version has no audio
            // URL at all (noTiming).
            if (audioTimeMap != null || noTiming == true) {
                classArray.add("sync");
            }//end if audioTimeMap

            if (hasDict) {
                classArray.add("dict");
            }

            // "First" adds no class, while "Second" and "Third" add "second" and "third". The
            // comparison ignores case.
            if (verseTag.equalsIgnoreCase("first") == false) {
                classArray.add(verseTag.toLowerCase());
            }
            String cls = "";
            if (classArray.isEmpty() == false) {
                cls = " class='" + TextUtils.join(" ", classArray) + "'";
            }
            // The bc attribute carries the version code for the page's scripts.
            trBuilder.append("<p" + cls + " bc='" + bibleCode + "'><span>" + verseId + "</span>&nbsp;");

            trBuilder.append(line);
            trBuilder.append("</p>");

            theBuilder.append(trBuilder.toString());

            verseItemTemp.content = line;
            verseList.add(verseItemTemp);
            hasData = true;

        } else {
            // A heading waits in trBuilder until the next verse of the same version writes it out.
            trBuilder.append("<h4>" + line + "</h4>");
        }

        return hasData;
    }

    /**
     * Sets the title to the first version's abbreviated book name, or the full name when there is
     * no abbreviation. The subtitle shows the second version's abbreviation only when it exists
     * and differs from the title's name, ignoring case.
     */
    void updateToolbarTitle(Integer bookId, Integer chapterId) {
        Toolbar toolbar = mainActivity.findViewById(R.id.toolBar);
        SharedPreferences pref = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String bibleCode1 = pref.getString("first_bible_code", null);
        String bibleCode2 = pref.getString("second_bible_code", null);

        String bookName1 = AudioLink.getBookNameAbbrByBookId(bibleCode1, bookId);
        if (bookName1 == null) {
            bookName1 = AudioLink.getBookNameByBookId(bibleCode1, bookId);
        }

        toolbar.setTitle(bookName1 + " " + chapterId);

        if (bibleCode2 == null) {
            toolbar.setSubtitle(null);
        } else {
            String bookName2 = AudioLink.getBookNameAbbrByBookId(bibleCode2, bookId);
            if (bookName2 == null || bookName2.equalsIgnoreCase(bookName1)) {
                toolbar.setSubtitle(null);

            } else {
                toolbar.setSubtitle(bookName2 + " " + chapterId);
            }

        }//end if bibleCode2


    }

    /**
     * Creates an audio view of the given type. It appends the view when index is past the child
     * count, and inserts it at index otherwise. With one child, index 1 inserts at the end and
     * index 2 appends. Only TTS views get their play and stop handlers wired here.
     */
    AudioView buildAudioView(Context context, ViewGroup audioContainer, String bibleCode, int type, int index) {

        AudioView av = new AudioView(context, null);
        av.buildView(type);
        if (index > audioContainer.getChildCount()) {
            audioContainer.addView(av);
        } else {
            audioContainer.addView(av, index);
        }

        if (type == BibleConfig.AUDIO_TYPE_TTS) {
            AudioButton playButton = av.findViewById(R.id.audioPlay);
            playButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NonConstantResourceId")
                @Override
                public void onClick(View v) {
                    clickSpeakPlay(av);
                }
            });

            AudioButton stopButton = av.findViewById(R.id.audioStop);
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickSpeakStop(av);
                }
            });

        }

        return av;
    }

    /**
     * Pauses recorded audio while it is playing or preparing, and resets the play button of the
     * view tagged with the player's version. clickSpeakPlay calls it before starting speech.
     */
    void stopAudioPlay() {
        AudioPlayer player = AudioPlayer.getInstance();
        if (player.isPlaying() || player.playerStatus == AudioPlayer.STATUS_PREPARE) {
            player.pause();
            String bibleCode = (String) player.getParam("bibleCode");
            AudioView av = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode);
            if (av != null) {
                AudioButton playButton = av.findViewById(R.id.audioPlay);
                playButton.showPlay();
            }
        }
    }

    /**
     * Sends a "speak" request to SpeakPlayService with the text and the verse position. The
     * package name is used as the utterance id.
     */
    void speakFromVerse(String bibleCode, int bid, int chid, int vid, String content) {
        Intent speakIntent = new Intent(mainActivity, SpeakPlayService.class);
        speakIntent.setAction("speak");
        speakIntent.putExtra("verse", content);
        speakIntent.putExtra("bibleCode", bibleCode);
        speakIntent.putExtra("bookId", bid);
        speakIntent.putExtra("chapterId", chid);
        speakIntent.putExtra("verseId", vid);
        speakIntent.putExtra("utteranceId", mainActivity.getPackageName());

        mainActivity.startService(speakIntent);
    }

    /**
     * Toggles TTS. While speaking, it stops the service and moves selectedIndex back one, so the
     * next play starts again at the verse that was being spoken. Otherwise it advances to the next
     * verse and speaks it.
     */
    void clickSpeakPlay(AudioView av) {
        stopAudioPlay();
        AudioButton playButton = av.findViewById(R.id.audioPlay);

        if (SpeakPlayService.isSpeaking) {
            Intent speakIntent = new Intent(mainActivity, SpeakPlayService.class);
            speakIntent.setAction("stop");
            mainActivity.startService(speakIntent);

            // A value of -1 is left alone, so the index never goes below -1.
            if (VerseManager.selectedIndex >= 0) {
                VerseManager.selectedIndex--;
            }
            playButton.showPlay();
        } else {
            // The button shows pause even when getCurrentSpeakVerse finds no verse and nothing is
            // spoken.
            playButton.showPause();
            String bibleCode = av.bibleCode;
            VerseInfo verseItem = VerseManager.getCurrentSpeakVerse(mainActivity, bibleCode);
            if (verseItem != null) {

                speakFromVerse(bibleCode, verseItem.bookId, verseItem.chapterId, verseItem.verseId, SpeakPlayService.convertVerseContent(verseItem.content));
            }
        }
    }

    /**
     * Stops speech without moving selectedIndex, so the next play continues after the last verse
     * that was started.
     */
    void clickSpeakStop(AudioView av) {

        Intent speakIntent = new Intent(mainActivity, SpeakPlayService.class);
        speakIntent.setAction("stop");
        mainActivity.startService(speakIntent);

        AudioButton playButton = av.findViewById(R.id.audioPlay);
        playButton.showPlay();
    }

    /**
     * Points the view at the current chapter's recorded audio and clears any verse play range. It
     * then sets the download button to done, reset, or spinning when the shared TaskRunner is
     * downloading for this version.
     */
    void updateRealAudioView(AudioView av, String audioUrl, String fileName, String audioLabel, String bibleCode1) {
        String filePath = AudioLink.getLocalFilePath(mainActivity);

        av.bibleCode = bibleCode1;
        av.bookId = bookId;
        av.chapterId = chapterId;
        av.filePath = filePath;
        av.downloadUrl = audioUrl;
        av.fileName = fileName;
        av.verseStartPlayTime = 0;
        av.verseEndPlayTime = 0;
        TextView musicLabel = av.findViewById(R.id.music_label);
        if (audioLabel != null) {
            musicLabel.setText(audioLabel);
        }

        File localFile = new File(filePath, av.fileName);
        try {
            // A file at the old per-version location is renamed to the new path and file name
            // before the existence check, so it counts as downloaded.
            File localFileOld = new File(AudioLink.getLocalFilePathOld(mainActivity, bibleCode1));
            if (localFileOld.exists()) {
                localFileOld.renameTo(localFile);
            }
        } catch (Exception e) {
            Log.e("BibleApp", "move file:" + fileName + " error");
        }
        DownloadButton downloadButton = av.findViewById(R.id.audioDownload);

        if (localFile.exists()) {
            downloadButton.setDownloadSuccess();
        } else {
            downloadButton.reset();
        }

        // Spinning reflects a download running in TaskRunner. Only the version named in its
        // paramMap shows the spinner.
        TaskRunner taskRunner = TaskRunner.getInstance();
        if (taskRunner.isDownloading.get()) {
            String downloadingBibleCode = (String) taskRunner.paramMap.get("bibleCode");
            if (av.bibleCode.equalsIgnoreCase(downloadingBibleCode)) {
                downloadButton.startSpin();
            }
        }
    }

    /**
     * Chooses the kind of panel from audioUrlMap as filled by the last build. An AudioInfo means
     * recorded audio. Without one, TTS is used when the version has a locale and rows were read,
     * and otherwise no panel is added.
     */
    @SuppressLint("NonConstantResourceId")
    void updateAudioPanel(Activity activity, ViewGroup audioContainer, int bookId, int chapterId,
                          String bibleCode, int index) {
        String cacheKey = String.join("_", bibleCode, String.valueOf(bookId), String.valueOf(chapterId));
        AudioInfo audioInfo = audioUrlMap.get(cacheKey);
        int audioType = BibleConfig.AUDIO_TYPE_REAL;

        // A null AudioInfo covers both a missing key and a stored null from getAudioUrl.
        if (audioInfo == null) {
            String hasVerseCacheKey = String.join("_", bibleCode, String.valueOf(bookId), String.valueOf(chapterId), "has_verse");
            AudioInfo hasVerseInfo = audioUrlMap.get(hasVerseCacheKey);

            BookItem currentBookItem = AudioLink.bibleMap.get(bibleCode);
            if (currentBookItem.getLocale() == null || hasVerseInfo == null || hasVerseInfo.isHasVerse() == false) {
                audioType = BibleConfig.AUDIO_TYPE_NONE;
            } else {
                audioType = BibleConfig.AUDIO_TYPE_TTS;
            }
        }

        if (audioType == BibleConfig.AUDIO_TYPE_NONE) {
            return;
        }

        AudioView av = buildAudioView(activity, audioContainer, bibleCode, audioType, index);
        av.setTag("audio_view_" + bibleCode);
        av.bibleCode = bibleCode;
        if (audioType == BibleConfig.AUDIO_TYPE_REAL) {
            // The URL value "NONE" keeps the view, hidden, so its tag still exists for lookups.
            if ("NONE".equalsIgnoreCase(audioInfo.getAudioUrl())) {
                //只有文本或者一个audioUrl
                av.setVisibility(View.GONE);
            } else {
                av.setVisibility(View.VISIBLE);
                updateRealAudioView(av, audioInfo.getAudioUrl(), audioInfo.getFileName(), audioInfo.getAudioLabel(), bibleCode);
            }
        } else {
            // audioType == BibleConfig.AUDIO_TYPE_TTS
            String bookName = AudioLink.bibleMap.get(bibleCode).getName();
            TextView musicLabel = av.findViewById(R.id.music_label);
            musicLabel.setText(bookName);
            // The speech service is switched to this version and its engine is initialised. With
            // several TTS versions, the last one handled wins.
            SpeakPlayService.bibleCode = bibleCode;
            SpeakPlayService.initTTS(activity);
        }
    }

    /**
     * Rebuilds the audio bar from scratch for each selected version at positions 0, 1 and 2. A
     * third version is considered only when a second one is set. The settings view is created
     * once, found again by its tag, and receives the chapter's maxVerseId.
     */
    void updateDownloadButton(Context context) {

        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String bibleCode1 = pref.getString("first_bible_code", null);
        String bibleCode2 = pref.getString("second_bible_code", null);
        String bibleCode3 = pref.getString("third_bible_code", null);

        ViewGroup audioBarLayout = mainActivity.findViewById(R.id.audioBarLayout);
        audioBarLayout.removeAllViews();
        updateAudioPanel(mainActivity, audioBarLayout, bookId, chapterId, bibleCode1, 0);
        if (bibleCode2 != null) {
            updateAudioPanel(mainActivity, audioBarLayout, bookId, chapterId, bibleCode2, 1);
            if (bibleCode3 != null) {
                updateAudioPanel(mainActivity, audioBarLayout, bookId, chapterId, bibleCode3, 2);
            }
        }//end if bibleCode2

        ViewGroup audioLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioSettingView audioSettingView = audioLayout.findViewWithTag("AudioSettingView");
        if (audioSettingView == null) {
            audioSettingView = new AudioSettingView(mainActivity, audioLayout, null);
            audioSettingView.setTag("AudioSettingView");
            audioLayout.addView(audioSettingView);
        }
        audioSettingView.maxVerseId = VerseManager.maxVerseId;
    }

    /**
     * Resolves a chapter's audio into URL, file name and label. The URL comes from a static method
     * named "get" plus the audio type plus "Audio". For English-language versions it is tried on
     * AudioLink first, then on AudioUtil. It returns null for an unknown version, a version
     * without audio, a missing preferred entry or no URL. Any throwable is logged and also gives
     * null.
     */
    public static AudioInfo getAudioUrl(Context context, int bid, int chid, String bibleCode1) {

        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        BookItem currentBookItem = AudioLink.bibleMap.get(bibleCode1);

        if (currentBookItem == null) {
            return null;
        }

        if (currentBookItem.getAudioArray() == null && currentBookItem.getAudioUrl() == null) {
            return null;
        }

        AudioInfo audioInfo = null;

        try {

            String audioTypeName = pref.getString("audio_type_" + bibleCode1, null);

            JSONArray jsonArray = currentBookItem.getAudioArray();
            JSONObject audioJsonObject = null;
            String audioType = null;
            String audioCode = null;
            String audioLabel = null;
            if (jsonArray != null) {

                // With no saved preference or a single entry, the first entry is used. Otherwise
                // the entry whose "code" matches the saved type is used, ignoring case.
                if (audioTypeName == null || jsonArray.length() == 1) {
                    audioJsonObject = jsonArray.getJSONObject(0);
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                        String audioTypeTemp = jsonObjectTemp.optString("code");
                        if (audioTypeName.equalsIgnoreCase(audioTypeTemp)) {
                            audioJsonObject = jsonObjectTemp;
                            break;
                        }
                    }
                }
                if (audioJsonObject == null) {
                    return null;
                }
                // The JSON "url" value is the audio type and "code" the audio code. These are used
                // below as the method-name middle and the file-name suffix.
                audioType = audioJsonObject.optString("url");
                audioCode = audioJsonObject.optString("code");
                audioLabel = audioJsonObject.optString("name");
            }

            // Without an audio array, the version's audioUrl acts as the type, its code as the
            // audio code and its name as the label.
            if (audioType == null) {
                if (currentBookItem.getAudioUrl() != null) {
                    audioType = currentBookItem.getAudioUrl();
                    audioCode = bibleCode1;
                    audioLabel = currentBookItem.getName();
                }
            }

            String audioUrl = null;
            String bibleLanguage = AudioLink.getLanguage(bibleCode1);
            // For example, type "Xyz" calls getXyzAudio(Context, Integer, Integer). A missing
            // method or a null result falls through to AudioUtil.
            if (bibleLanguage.contains("English")) {
                Object urlObj = Util.invokeStaticMethod("get" + audioType + "Audio", AudioLink.class, new Class[]{Context.class, Integer.class, Integer.class}, new Object[]{context, bid, chid});
                if (urlObj != null) {
                    audioUrl = (String) urlObj;
                }
            }

            if (audioUrl == null) {
                Object urlObj2 = Util.invokeStaticMethod("get" + audioType + "Audio", AudioUtil.class, new Class[]{Context.class, Integer.class, Integer.class}, new Object[]{context, bid, chid});
                if (urlObj2 != null) {
                    audioUrl = (String) urlObj2;
                }
            }
            if (audioUrl == null) {
                return null;
            }

            // For example, book 1, chapter 3 and audio code "abc" give "bible_1_3_abc.mp3".
            // updateRealAudioView looks for this name in the local audio folder.
            String fileName = "bible_" + bid + "_" + chid + "_" + audioCode + ".mp3";

            audioInfo = new AudioInfo();
            audioInfo.setAudioUrl(audioUrl);
            audioInfo.setFileName(fileName);
            audioInfo.setAudioLabel(audioLabel);

        } catch (Throwable e) {
            Log.e("BibleApp", "getAudioUrl:" + bibleCode1 + " error", e);
        }
        return audioInfo;
    }

    /**
     * Steps back one chapter. At chapter 1 it moves to the last chapter of the previous book. It
     * returns null at the first book, or when book numbers are in use and the book is not found in
     * the array.
     */
    public static int[] getPreviousBookIdAndChapterId(Context context, boolean useBookNumber, String bibleCode1, String bibleCode2, int bookId, int chapterId) {
        boolean hasData = false;
        int stateArray[] = null;
        if (chapterId > 1) {
            chapterId--;
            hasData = true;
        } else {// 头一章
            int testament = AudioLink.bibleMap.get(bibleCode1).getTestament();
            int[] bookNoArr = AudioLink.getBookNumberArray(bibleCode1);

            // && binds tighter than ||. With book ids, the first book is book 1, or book 40 for a
            // testament-2 version. With book numbers, the first book is any number at or below the
            // first array entry. bookNoArr is read only when book numbers are in use.
            if (useBookNumber == false && (bookId == 1 || (testament == 2 && bookId == 40))
                    || (useBookNumber == true && bookId <= bookNoArr[0])) {
                // 无头一章
                hasData = false;
            } else {
                if (useBookNumber == false) {

                    int newBookId = bookId - 1;
                    int[] chapterCountArr = AudioLink.getChapterCountArray(bibleCode1);

                    // Book ids are 1-based, so the count for book n is at index n-1.
                    chapterId = chapterCountArr[newBookId - 1];
                    if (bibleCode2 != null) {// 第二个版本

                        int[] chapterCountArr2 = AudioLink.getChapterCountArray(bibleCode2);

                        int secondChapterId = 0;
                        // With a second version, the larger of the two last-chapter counts is
                        // used. For example, counts 24 and 25 give chapter 25. A book past the
                        // second array counts as 0.
                        if (newBookId <= chapterCountArr2.length) {
                            secondChapterId = chapterCountArr2[newBookId - 1];
                        }

                        if (secondChapterId > chapterId) {
                            chapterId = secondChapterId;
                            bookId = newBookId;
                        } else {
                            bookId = newBookId;
                        }
                    } else {
                        bookId = newBookId;
                    }// end if bibleCode2
                    hasData = true;
                } else {

                    // With book numbers, the previous book is the array entry before the current
                    // one, and its chapter count is at the same array index.
                    for (int m = 0; m < bookNoArr.length - 1; m++) {

                        if (bookNoArr[m + 1] == bookId) {
                            bookId = bookNoArr[m];
                            int[] chapterIdArrTemp = AudioLink.getChapterCountArray(bibleCode1);
                            chapterId = chapterIdArrTemp[m];
                            hasData = true;
                            break;
                        }
                    }// end for
                }// end if useBookNumber
            }//end
        }
        if (hasData == true) {
            stateArray = new int[]{bookId, chapterId};
        }

        return stateArray;
    }

    /**
     * Steps forward one chapter, using the larger chapter count of the two versions, so chapters
     * present only in the second version can be reached. At a book's end it goes to chapter 1 of
     * the next book. It returns null after the last chapter of the last book.
     */
    public static int[] getNextBookIdAndChapterId(Context context, boolean useBookNumber, String bibleCode1, String bibleCode2, int bookId, int chapterId) {
        boolean hasData = false;

        if (useBookNumber) {

            int maxChapterCount = AudioLink.getChapterCount(bibleCode1, bookId, true);
            if (bibleCode2 != null) {
                int maxChapterCount2 = AudioLink.getChapterCount(bibleCode2, bookId, true);
                if (maxChapterCount2 > maxChapterCount) {
                    maxChapterCount = maxChapterCount2;
                }
            }
            // For example, a book with 50 chapters goes from 49 to 50, and from 50 to the next
            // book's chapter 1.
            if (chapterId < maxChapterCount) { // 本书有下一章
                chapterId++;
                hasData = true;
            } else {

                int[] bookNoArr = AudioLink.getBookNumberArray(bibleCode1);
                // With book numbers, the next book is the following entry in the first version's
                // array. The last entry has no next book.
                if (bookId != bookNoArr[bookNoArr.length - 1]) {
                    for (int i = 0; i < bookNoArr.length - 1; i++) {
                        if (bookId == bookNoArr[i]) {
                            bookId = bookNoArr[i + 1];
                            chapterId = 1;
                            break;
                        }// end if
                    }// end for
                    hasData = true;

                }// end if
            }// end if
        } else {

            int[] chapterCountArr = AudioLink.getChapterCountArray(bibleCode1);
            int maxChapterCount = chapterCountArr[bookId - 1];

            if (bibleCode2 != null) {

                int[] chapterCountArr2 = AudioLink.getChapterCountArray(bibleCode2);
                int maxChapterCount2 = 0;
                if (bookId <= chapterCountArr2.length) {
                    maxChapterCount2 = chapterCountArr2[bookId - 1];
                }

                if (maxChapterCount2 > maxChapterCount) {
                    maxChapterCount = maxChapterCount2;
                }

            }//end if bibleCode2

            if (chapterId < maxChapterCount) { // 本书有下一章
                chapterId++;
                hasData = true;
            } else {
                // With book ids, the next book exists while bookId is below the number of books in
                // the first version's count array.
                if (bookId < chapterCountArr.length) {
                    bookId++;
                    chapterId = 1;
                    hasData = true;
                } else {
                    hasData = false;
                }// end if

            }// end if
        }// end if useBookNumber

        int[] nextArray = null;
        if (hasData) {

            nextArray = new int[]{bookId, chapterId};
        }
        return nextArray;
    }

    /**
     * Returns {book, chapter, url, fileName, label} for the chapter after the given one. Only this
     * version's chapter counts decide what the next chapter is. It returns null when there is no
     * next chapter.
     */
    public static Object[] getNextAudioUrl(Context context, int bookId, int chapterId, String bibleCode1) {
        int[] nextArray = getNextBookIdAndChapterId(context, BibleConfig.useBookNumber, bibleCode1, null, bookId, chapterId);
        if (nextArray == null) {
            return null;
        }

        int nextBookId = nextArray[0];
        int nextChapterId = nextArray[1];

        AudioInfo nextAudioInfo = getAudioUrl(context, nextBookId, nextChapterId, bibleCode1);
        // A next chapter without audio has no next audio either.
        if (nextAudioInfo == null) {
            return null;
        }
        return new Object[]{nextBookId, nextChapterId, nextAudioInfo.getAudioUrl(), nextAudioInfo.getFileName(), nextAudioInfo.getAudioLabel()};
    }

    /**
     * Holds keys "code_book_chapter" mapped to an AudioInfo, or to null when there is no audio,
     * and "code_book_chapter_has_verse" markers. buildBilingualVerse rebuilds it and
     * updateAudioPanel reads it.
     */
    static HashMap<String,AudioInfo> audioUrlMap = new HashMap<>();

    /**
     * Runs named VerseManager methods on the looper of the thread that created it. The "action"
     * string in a message names a declared (Context, Bundle) method, such as "updateChapter" or
     * "makeScrollToRow", which is called with the activity and the message data.
     */
    @SuppressWarnings("rawtypes")
    private static class PageHandler extends Handler {
        /**
         * Weak references let the activity and manager be collected. Messages that arrive after
         * that are dropped.
         */
        private final WeakReference<Activity> mActivity;
        private final WeakReference<VerseManager> mVerseManager;

        private PageHandler(Activity activity, VerseManager verseManager) {
            mActivity = new WeakReference<>(activity);
            mVerseManager = new WeakReference<>(verseManager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = mActivity.get();
            VerseManager verseManager = mVerseManager.get();
            if (activity == null || verseManager == null) {
                return;
            }

            Bundle data = msg.getData();
            if (data == null) {
                return;
            }
            // The action string must match a method name exactly, or the lookup fails and the
            // error path below runs.
            String methodName = data.getString("action");

            Class[] paramType = new Class[]{Context.class, Bundle.class};

            try {
                // Any failure, including an unknown action or an exception inside the method, is
                // logged and shown as a snackbar with the method and exception names.
                Util.invokeDeclaredMethod(verseManager, methodName, paramType, new Object[]{activity, data});

            } catch (Exception e) {
                Log.e("BibleApp", methodName + ":" + e.getMessage(), e);
                String errorMessage = activity.getResources().getString(R.string.error) + ":" + methodName
                        + " " + e.getClass().getName() + ":" + e.getMessage();

                Snackbar.make(Util.getActivityRootView(activity), errorMessage, Snackbar.LENGTH_SHORT).show();
            }
        }// end handleMessage
    }// end class PageHandler

    /**
     * Launcher for the login screen, registered in the constructor. clickEdit uses it when no user
     * is saved.
     */
    ActivityResultLauncher loginLauncher;
}
