/*
 * Robolectric tests for picking Bibles. They drive the main screen's version dialog, the version
 * screen opened from it, downloading a Bible from the test server, and the Bible setting screen.
 * Each test checks the result in three places: the first_bible_code, second_bible_code or
 * third_bible_code preferences, the toolbar title and the page HTML. openVersionDialog, choose and
 * openVersions are chained in that order, so a dialog row leads to the version screen for that
 * Bible slot. Every other step uses the helpers inherited from AppTestCase.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.dto.BookItem;
import com.jalbeza.setting.BibleSettingActivity;
import com.jalbeza.util.TaskRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BibleVersionTest extends AppTestCase {

    /**
     * Opens the dialog from the menu. idle() runs the queued main-looper work first, so the dialog
     * exists before ShadowDialog.getLatestDialog reads it. The cast assumes that the newest dialog
     * is the AppCompat AlertDialog.
     */
    AlertDialog openVersionDialog(MainNewActivity main) {
        clickMenu(main, R.id.navigation_bible_version);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Simulates a tap on row `which`. The row view is built straight from the adapter, and `which`
     * is passed as both the position and the id that performItemClick asks for.
     */
    static void choose(AlertDialog dialog, int which) {
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
    }

    /**
     * A tap on a dialog row makes the main screen start the version screen, and startNext launches
     * it. So `which` picks the Bible slot being edited: 0 for the first Bible, 1 for the second.
     */
    BibleVersionActivity openVersions(MainNewActivity main, int which) {
        choose(openVersionDialog(main), which);
        return startNext(main, BibleVersionActivity.class);
    }

    /**
     * The toolbar title is the tests' view of the open book and chapter, for example "Gn 1".
     */
    static String title(MainNewActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString();
    }

    @Test
    public void versionDialogOpensTheListOfLanguagesAndBibles() {
        MainNewActivity main = startMain();
        AlertDialog dialog = openVersionDialog(main);
        ListView items = dialog.getListView();
        // The dialog has six rows. Row 1 opens the second-Bible slot, which the next steps check.
        assertEquals(6, items.getAdapter().getCount());
        assertEquals("Second Bible", items.getAdapter().getItem(1));

        choose(dialog, 1);
        // peekNextStartedActivity leaves the intent queued, so startNext can still launch the same
        // screen afterwards.
        Intent started = shadowOf(main).peekNextStartedActivity();
        assertEquals(1, started.getIntExtra("index", -1));
        BibleVersionActivity versions = startNext(main, BibleVersionActivity.class);
        ExpandableListView list = versions.findViewById(R.id.bible_list);
        CatalogAdapter adapter = (CatalogAdapter) list.getExpandableListAdapter();
        // The adapter's bibleIndex carries the "index" extra, 1 here, so taps on this screen write
        // to the second slot.
        assertEquals(1, adapter.bibleIndex);
        assertEquals("Việt Nam", ((BookItem) adapter.getGroup(0)).getName());
        assertEquals("English", ((BookItem) adapter.getGroup(1)).getName());
        assertEquals("New American Bible", ((BookItem) adapter.getChild(1, 0)).getName());
        // The English group holds two Bibles, NAB and the downloadable one, and it starts
        // expanded.
        assertEquals(2, adapter.getChildrenCount(1));
        assertTrue(list.isGroupExpanded(1));
    }

    @Test
    public void downloadUnzipsTheBibleWhichCanThenBeChosen() throws Exception {
        startServer();
        MainNewActivity main = startMain();
        BibleVersionActivity versions = openVersions(main, 1);
        ExpandableListView list = versions.findViewById(R.id.bible_list);
        CatalogAdapter adapter = (CatalogAdapter) list.getExpandableListAdapter();
        // Builds the second English row straight from the adapter. No layout pass is needed to get
        // a view whose button can be clicked.
        View row = adapter.getChildView(1, 1, false, null, list);
        DownloadButton download = row.findViewById(R.id.bible_download);
        assertEquals(View.VISIBLE, download.getVisibility());

        download.performClick();
        // The click alone does not finish the download. The started service is run here, and the
        // test then waits for the snackbar.
        runStartedService();
        // The text is compared without regard to case.
        waitFor("download", () -> "Downloaded".equalsIgnoreCase(snackbarText(versions)));
        assertEquals(View.GONE, download.progressText.getVisibility());
        assertEquals(View.VISIBLE, download.buttonimage.getVisibility());
        // The row is rebuilt because the old view still shows the state from before the download.
        // The new row no longer shows a download button.
        row = adapter.getChildView(1, 1, false, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.bible_download).getVisibility());

        // Tapping a downloaded row chooses it for slot 1. That writes second_bible_code, closes
        // the screen and reloads the page with the verses marked bc='SAMPLE'.
        row.performClick();
        idle();
        assertTrue(versions.isFinishing());
        assertEquals("SAMPLE", prefs().getString("second_bible_code", null));
        assertTrue(page(main).contains("bc='SAMPLE'><span>1</span>&nbsp;Verse 1 of Genesis 1"));
    }

    @Test
    public void failedDownloadShowsTheErrorAndATapDuringOneCancelsIt() throws Exception {
        startServer();
        MainNewActivity main = startMain();
        // Changes the file URL inside the static AudioLink.bibleMap entry so that the test server
        // answers 404. This state is shared and lives past this test.
        JSONObject file = AudioLink.bibleMap.get("SAMPLE").getOtherArray().getJSONObject(0);
        file.put("url", file.getString("url").replace("sample.zip", "missing.zip"));
        BibleVersionActivity versions = openVersions(main, 1);
        ExpandableListView list = versions.findViewById(R.id.bible_list);
        CatalogAdapter adapter = (CatalogAdapter) list.getExpandableListAdapter();
        DownloadButton download = adapter.getChildView(1, 1, false, null, list).findViewById(R.id.bible_download);

        download.performClick();
        runStartedService();
        // The exact error text includes the server's status code.
        waitFor("error", () -> ("Download error:audio server error:404").equals(snackbarText(versions)));
        assertEquals(View.GONE, download.progressText.getVisibility());

        // Flags the TaskRunner singleton as downloading and shows 40% on the button. The next
        // click is then a tap during a download, so it sets isCancelling and hides the progress
        // text.
        TaskRunner.getInstance().isDownloading.set(true);
        download.setDownloadProgress(40);
        download.performClick();
        runStartedService();
        assertTrue(TaskRunner.getInstance().isCancelling.get());
        assertEquals(View.GONE, download.progressText.getVisibility());
    }

    @Test
    public void choosingABibleReloadsThePageAndDeleteRemovesTheSecond() {
        MainNewActivity main = startMain();
        BibleVersionActivity versions = openVersions(main, 0);
        ExpandableListView list = versions.findViewById(R.id.bible_list);
        CatalogAdapter adapter = (CatalogAdapter) list.getExpandableListAdapter();
        // Choosing NAB in the first slot rewrites first_bible_code and reloads the page, so the
        // title becomes "Gn 1".
        adapter.getChildView(1, 0, false, null, list).performClick();
        idle();
        assertTrue(versions.isFinishing());
        assertEquals("NAB", prefs().getString("first_bible_code", null));
        assertEquals("Gn 1", title(main));

        BibleVersionActivity second = openVersions(main, 1);
        // The delete menu on the slot 1 screen clears second_bible_code and closes that screen.
        clickMenu(second, R.id.delete_bible);
        idle();
        assertTrue(second.isFinishing());
        assertNull(prefs().getString("second_bible_code", null));
        // The page must not still show both the second Bible's verses and VIETCATH together.
        assertFalse(page(main).contains("bc='NAB'><span>1</span>&nbsp;Verse") && page(main).contains("bc='VIETCATH'"));
    }

    @Test
    public void aThirdBibleNotDownloadedLeavesTheOthersOnThePage() {
        MainNewActivity main = startMain();
        // The third slot names SAMPLE, but no server runs and nothing was downloaded. Reloading
        // Genesis 1 must still render the other Bibles.
        prefs().edit().putString("third_bible_code", "SAMPLE").apply();
        VerseManager.selectChapter(main, 1, 1);
        idle();
        assertTrue(page(main).contains("Verse 1 of Genesis 1"));
    }

    @Test
    public void removeAndSwitchRewriteTheBibles() {
        MainNewActivity main = startMain();
        // Dialog rows 2 to 4 act at once, without opening a screen. Row 4 leaves NAB first and
        // VIETCATH second.
        choose(openVersionDialog(main), 4);
        idle();
        assertEquals("NAB", prefs().getString("first_bible_code", null));
        assertEquals("VIETCATH", prefs().getString("second_bible_code", null));
        assertEquals("Gn 1", title(main));

        // Row 3 removes the second Bible, and its verses leave the page.
        choose(openVersionDialog(main), 3);
        idle();
        assertNull(prefs().getString("second_bible_code", null));
        assertFalse(page(main).contains("bc='VIETCATH'"));

        // With no second Bible, row 2 refuses and only shows a snackbar.
        choose(openVersionDialog(main), 2);
        idle();
        assertEquals("Choose a second Bible first", snackbarText(main));

        // Once a second Bible is set, row 2 swaps the two slots. VIETCATH becomes first, so the
        // title switches to its book name.
        prefs().edit().putString("second_bible_code", "VIETCATH").apply();
        choose(openVersionDialog(main), 2);
        idle();
        assertEquals("VIETCATH", prefs().getString("first_bible_code", null));
        assertEquals("Sáng Thế Ký 1", title(main));
    }

    @Test
    public void bibleSettingScreenChoosesTheBiblesShown() {
        MainNewActivity main = startMain();
        clickMenu(main, R.id.menu_bible_setting);
        // The request intent is kept so that the setting screen's result can be handed back to
        // main further down.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        BibleSettingActivity setting = startNext(main, BibleSettingActivity.class);
        // turned, the screen shows its settings once
        setting = (BibleSettingActivity) controllerOf(setting).recreate().get();
        // After the recreate there must be exactly one fragment, not a second copy added on top of
        // the restored one.
        assertEquals(1, setting.getSupportFragmentManager().getFragments().size());
        CheckBox local = setting.findViewById(R.id.bible_local);
        CheckBox english = setting.findViewById(R.id.bible_english);
        assertEquals("Show Việt Nam", local.getText().toString());
        assertTrue(local.isChecked() && english.isChecked());

        // The first click unchecks one language. The second would leave none, so it is refused
        // with a toast.
        local.performClick();
        english.performClick();
        assertEquals("You can't disable both languages", ShadowToast.getTextOfLatestToast());

        clickMenu(setting, R.id.back);
        close(setting);
        // The result code is passed to main by hand with receiveResult, using the request kept
        // above.
        shadowOf(main).receiveResult(request, shadowOf(setting).getResultCode(), null);
        idle();
        // With English only, main keeps NAB as the first Bible, drops the second and stops showing
        // VIETCATH verses.
        assertEquals("NAB", prefs().getString("first_bible_code", null));
        assertNull(prefs().getString("second_bible_code", null));
        assertEquals("Gn 1", title(main));
        assertFalse(page(main).contains("bc='VIETCATH'"));
    }
}
