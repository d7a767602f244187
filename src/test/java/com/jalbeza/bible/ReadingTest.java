/*
 * Robolectric tests for reading. They cover reopening the last place read, the drawer catalogue,
 * moving across chapter and book edges, reference links, search against the test server, the
 * reading history, font and colour settings, toolbar scrolling and verse sharing. Chapters are
 * opened through the static VerseManager.selectChapter, and results are read from the toolbar
 * title, the page HTML, preferences and static VerseManager fields. Screens started for a result
 * hand it back to main by hand with receiveResult. drag() builds a touch gesture for the scrolling
 * test.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.jalbeza.dto.BookItem;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.util.NestedScrollWebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


public class ReadingTest extends AppTestCase {

    @Test
    public void theSavedPlaceOpensOnTheNextStart() {
        MainNewActivity main = startMain();
        VerseManager.selectChapter(main, 47, 2);
        idle();
        main.finish();

        MainNewActivity again = startMain();
        assertEquals("Mátthêu 2", ((Toolbar) again.findViewById(R.id.toolBar)).getTitle().toString());
        assertTrue(page(again).contains("Verse 6 of Matthew 2"));
    }

    @Test
    public void catalogOpensChaptersOfABook() {
        MainNewActivity main = startMain();
        ExpandableListView catalog = main.findViewById(R.id.menu_list);
        CatalogAdapter adapter = (CatalogAdapter) catalog.getExpandableListAdapter();
        // Two testament groups hold 46 and 27 books. Group names and book names give the
        // Vietnamese and English words on two lines.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Cựu Ước\nOld Testament", ((BookItem) adapter.getGroup(0)).getName());
        assertEquals(46, adapter.getChildrenCount(0));
        assertEquals(27, adapter.getChildrenCount(1));
        assertEquals("Mátthêu\nMatthew", ((BookItem) adapter.getChild(1, 0)).getName());

        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // The drawer is opened so the test can check that choosing a chapter closes it.
        drawer.openDrawer(Gravity.START);
        catalog.expandGroup(1);
        idle();
        View book = adapter.getChildView(1, 0, false, null, catalog);
        // The click position is the flat list position worked out from the packed child position.
        // Tapping a book puts a chapter-grid row right after it, at child 1.
        catalog.performItemClick(book, catalog.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        assertEquals(BookItem.TYPE_CHAPTER, ((BookItem) adapter.getChild(1, 1)).getItemType());
        ViewGroup grid = (ViewGroup) adapter.getChildView(1, 1, false, null, catalog);
        // The second cell of the grid's first row is chapter 2.
        TextView chapter2 = (TextView) ((ViewGroup) grid.getChildAt(0)).getChildAt(1);
        assertEquals("2", chapter2.getText().toString());

        chapter2.performClick();
        idle();
        assertEquals("Mátthêu 2", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // tapping the book again takes its chapters away
        catalog.performItemClick(book, catalog.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        assertEquals(BookItem.TYPE_BOOK_ITEM, ((BookItem) adapter.getChild(1, 1)).getItemType());

        // The font button saves catalog_font_size: 22 after one press, and 16 after two more
        // presses.
        ImageButton fontSize = main.findViewById(R.id.ib_catalog_font_size);
        fontSize.performClick();
        assertEquals(22, prefs().getInt("catalog_font_size", 0));
        // At the test's default density the text size in pixels equals the stored size, 22.
        assertEquals(22f, ((TextView) adapter.getChildView(1, 0, false, null, catalog)).getTextSize(), 0.1);
        fontSize.performClick();
        fontSize.performClick();
        assertEquals(16, prefs().getInt("catalog_font_size", 0));
    }

    @Test
    public void previousAndNextChapterCrossBooks() {
        MainNewActivity main = startMain();
        // The app opens at Genesis 1, where there is no previous chapter, so only a snackbar
        // appears.
        clickMenu(main, R.id.navigation_previous);
        idle();
        assertEquals("No previous chapter", snackbarText(main));

        // Next from Genesis 50 crosses into the next book, Exodus 1. A swipe left goes back, and a
        // swipe right goes forward again.
        VerseManager.selectChapter(main, 1, 50);
        clickMenu(main, R.id.navigation_next);
        idle();
        assertEquals("Xuất Hành 1", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());

        main.getVerseManager().onSwipeLeft();
        idle();
        assertEquals("Sáng Thế Ký 50", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
        main.getVerseManager().onSwipeRight();
        idle();
        assertEquals("Xuất Hành 1", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());

        // Chapter 22 of book 73 has no next chapter.
        VerseManager.selectChapter(main, 73, 22);
        clickMenu(main, R.id.navigation_next);
        idle();
        assertEquals("No next chapter", snackbarText(main));
    }

    @Test
    public void referenceOpensTheChapterAtTheVerse() {
        MainNewActivity main = startMain();
        // The reference link opens Mátthêu 1 for the VIETCATH Bible.
        main.getVerseManager().clickReference("B:470 1:2", "VIETCATH");
        idle();
        assertEquals("Mátthêu 1", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());

        WebView webView = main.findViewById(R.id.verse_web_view);
        // The page-finished callback is where the scroll to the linked verse is issued.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/html/");
        idle();
        // rows alternate VIETCATH and NAB, so VIETCATH's verse 2 is row 2
        assertEquals("javascript:scrollToRow(2)", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void searchListsVersesAndOpensOne() throws Exception {
        startServer();
        MainNewActivity main = startMain();
        main.clickSearch();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        SearchActivity search = startNext(main, SearchActivity.class);
        Toolbar toolbar = search.findViewById(R.id.toolBar);
        // The version picker is the action view of a toolbar menu item. It lists two versions, and
        // the second is chosen.
        Spinner versions = (Spinner) toolbar.getMenu().findItem(R.id.menu_searchversion).getActionView();
        assertEquals(2, versions.getCount());
        versions.setSelection(1);

        ((EditText) search.findViewById(R.id.searchEdit)).setText("words to try");
        search.findViewById(R.id.searchButton).performClick();
        ListView results = search.findViewById(R.id.search_result_list);
        waitFor("results", () -> results.getAdapter().getCount() > 0);
        // The server's answer fills 70 rows. The keyword is also reported to the server with the
        // app id, in a separate request.
        assertEquals(70, results.getAdapter().getCount());
        waitFor("keyword reported", () -> !server.reports.isEmpty());
        assertTrue(server.reports.get(0).startsWith("/report/search {keyword=words to try, app=com.jalbeza.bible.vietnamese.catholic"));
        View row = results.getAdapter().getView(0, null, results);
        // The row title joins the book name, the chapter and verse, and the verse text.
        assertEquals("Genesis\n1:1Verse 1 of Genesis 1: sample words to try the reader.a",
                ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        // Row 9 is Genesis 2:2. The result opens Sáng Thế Ký 2 and sets needScrollVerseId to 2.
        results.performItemClick(row, 9, 9);
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();
        assertEquals("Sáng Thế Ký 2", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
        assertEquals(2, VerseManager.needScrollVerseId);

        main.clickSearch();
        SearchActivity again = startNext(main, SearchActivity.class);
        ((EditText) again.findViewById(R.id.searchEdit)).setText("nowhere");
        again.findViewById(R.id.searchButton).performClick();
        waitFor("no result", () -> "No result".equals(snackbarText(again)));

        // the keyboard's search action searches, and one press of Enter searches once
        EditText edit = again.findViewById(R.id.searchEdit);
        edit.setText("words to try");
        // Counts the dialogs shown before the keyboard search. The IME action plus an Enter
        // down/up pair must add exactly two, one per search, so the key's up event does not search
        // again.
        int searches = ShadowDialog.getShownDialogs().size();
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(searches + 2, ShadowDialog.getShownDialogs().size());
        ListView found = again.findViewById(R.id.search_result_list);
        waitFor("results", () -> found.getAdapter().getCount() == 70 && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void historyListsChaptersReadAndGoesBack() {
        MainNewActivity main = startMain();
        // More than 31 chapters are read. The stored history keeps 31 entries separated by "$",
        // and split drops a trailing empty string.
        for (int chapter = 2; chapter <= 40; chapter++) {
            VerseManager.selectChapter(main, 23, chapter);
        }
        VerseManager.selectChapter(main, 47, 1);
        idle();
        String history = prefs().getString("view_history", "");
        assertEquals(31, history.split("\\$").length);

        // the page's back action returns to the chapter read before
        main.getVerseManager().clickChapterBack("0");
        idle();
        // The page's back action returns to Psalm 40, the chapter read just before Matthew 1.
        assertEquals("Thánh Vịnh 40", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());

        clickMenu(main, R.id.menu_view_history);
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        ViewHistoryActivity screen = startNext(main, ViewHistoryActivity.class);
        RecyclerView list = screen.findViewById(R.id.view_history_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // The newest entry is listed first, so child 1 is Psalm 39.
        assertEquals("Thánh Vịnh 40", ((TextView) list.getChildAt(0)).getText().toString().trim());
        list.getChildAt(1).performClick();
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertEquals("Thánh Vịnh 39", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());

        ViewHistoryActivity again = start(ViewHistoryActivity.class);
        // Clearing asks for confirmation first. Confirming empties the preference and the list.
        again.clickClear(again);
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", prefs().getString("view_history", ""));
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.view_history_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void fontAndColoursAreSavedAndFollowed() {
        MainNewActivity main = startMain();
        clickMenu(main, R.id.menu_background);
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        FontColorSettingActivity setting = startNext(main, FontColorSettingActivity.class);

        ((RadioButton) setting.findViewById(R.id.background3)).setChecked(true);
        ((SeekBar) setting.findViewById(R.id.sb_font_size)).setProgress(14);
        ((CheckBox) setting.findViewById(R.id.toobar_scroll)).setChecked(false);
        assertEquals(2, prefs().getInt("background", 0));
        assertEquals(24, prefs().getInt("font_size", 0));
        assertFalse(prefs().getBoolean("toolbar_scroll", true));

        close(setting);
        // Even with RESULT_CANCELED, main applies the saved font size, toolbar setting and
        // background.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        NestedScrollWebView webView = main.findViewById(R.id.verse_web_view);
        assertEquals(24, webView.getSettings().getDefaultFontSize());
        assertFalse(webView.toolbarScroll);
        int background3 = main.getResources().getIdentifier("background3", "drawable", main.getPackageName());
        // The page background must be a bitmap decoded from the background3 drawable.
        assertEquals(background3, shadowOf(((BitmapDrawable) webView.getBackground()).getBitmap()).getCreatedFromResId());

        // a new theme colour recreates the open screens in it
        FontColorSettingActivity again = start(FontColorSettingActivity.class);
        ((Spinner) again.findViewById(R.id.themeColor)).setSelection(3);
        idle();
        assertEquals("teal", prefs().getString("setting_theme_color", null));
        assertEquals(R.style.AppTheme_Teal, (int) shadowOf(main).callGetThemeResId());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void toolbarScrollsAwayWithTheTextAndLeavesTheAudioBarAndBannerOnScreen() {
        MainNewActivity main = startMain();
        NestedScrollWebView webView = main.findViewById(R.id.verse_web_view);
        AppBarLayout appBar = (AppBarLayout) main.findViewById(R.id.toolBar).getParent();
        // the players, the audio toolbar and the banner are whole on the screen, the page between them and the toolbar
        View players = main.findViewById(R.id.audioLayout);
        View banner = main.findViewById(R.id.ads_layout);
        Rect shownPlayers = new Rect();
        Rect shownBanner = new Rect();
        Rect page = new Rect();
        // A visible rect of full height means the view is whole on screen. The banner must also
        // have some height.
        assertTrue(players.getGlobalVisibleRect(shownPlayers) && shownPlayers.height() == players.getHeight());
        assertTrue(banner.getGlobalVisibleRect(shownBanner) && shownBanner.height() == banner.getHeight() && banner.getHeight() > 0);
        main.findViewById(R.id.main_frame).getGlobalVisibleRect(page);
        // The page runs from the app bar's bottom to the players' top.
        assertEquals(appBar.getBottom(), page.top);
        assertEquals(shownPlayers.top, page.bottom);

        // With toolbar_scroll off, an upward drag leaves the app bar at top 0. With it on, the
        // same drag moves the bar above the screen.
        prefs().edit().putBoolean("toolbar_scroll", false).apply();
        main.getVerseManager().updateUISetting();
        drag(webView, 400, 200);
        assertEquals(0, appBar.getTop());

        prefs().edit().putBoolean("toolbar_scroll", true).apply();
        main.getVerseManager().updateUISetting();
        drag(webView, 400, 200);
        assertTrue("toolbar at " + appBar.getTop(), appBar.getTop() < 0);
    }

    /**
     * Sends a down event at fromY, moves in 20-pixel steps, then an up event at toY, all with one
     * timestamp. The loop stops only when y equals toY, so the distance must be a multiple of 20.
     * From 400 to 200 this sends moves at 400, 380 and so on down to 220, ten in all.
     */
    static void drag(View view, int fromY, int toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int y = fromY; y != toY; y += Integer.signum(toY - fromY) * 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void shareSendsTheVerseWithoutMarkup() {
        MainNewActivity main = startMain();
        // Sharing wraps a plain-text send in a chooser. The title names the verse, and the text is
        // the reference followed by the verse without HTML markup.
        main.getVerseManager().clickShare("4");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share verse:Sáng Thế Ký 1:3", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Sáng Thế Ký 1:3 \nCâu 3 của Sáng Thế Ký chương 1: lời mẫu để đọc thử. Mt 1,2",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
