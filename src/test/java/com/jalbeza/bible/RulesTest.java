/*
 * Checks AudioLink and VerseManager lookups, chapter stepping, view history, read-aloud verse
 * choice, TaskRunner's resumable download and the version fetch. It runs them against sample
 * Bibles and a local HTTP server. The config is loaded first, either with initBibleConfig or by
 * starting the main screen. The download checks drive the TaskRunner singleton through one helper
 * that resets its fields on each call.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.util.TaskRunner;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the jobs rest on.
 */
public class RulesTest extends AppTestCase {

    @Test
    public void lookupsAnswerNothingForAMissingBibleOrBook() {
        // The lookups below read the loaded config, and every null Bible code must give null,
        // false or 0 instead of throwing.
        AudioLink.initBibleConfig(context);
        assertNull(AudioLink.getBookNameByBookId(null, 1));
        assertNull(AudioLink.getBookNameArray(null));
        assertNull(AudioLink.getLanguage(null));
        assertNull(AudioLink.getOldTestament(null));
        assertFalse(AudioLink.getIsRTL(null));
        assertEquals(0, AudioLink.getChapterCount(null, 1, false));
        assertNull(AudioLink.getDatabase(context, null));
        assertNull(AudioLink.getBookNameByBookId("NAB", 74));
        // a Bible to download has no database before it is downloaded
        assertNull(AudioLink.getDatabase(context, "SAMPLE"));
        // no abbreviations: the title falls back to the name
        assertNull(AudioLink.getBookNameAbbrByBookId("VIETCATH", 47));
        // NAB carries abbreviations, so book 47 has a short form, and its book 23 counts 150
        // chapters.
        assertEquals("Mt", AudioLink.getBookNameAbbrByBookId("NAB", 47));
        assertEquals(150, AudioLink.getChapterCount("NAB", 23, false));
        assertEquals(47, AudioLink.bookNumberToBookId(470));
        assertEquals(0, AudioLink.bookNumberToBookId(5));
    }

    @Test
    public void chaptersFollowEachOtherAcrossBooksUpToTheEnds() {
        AudioLink.initBibleConfig(context);
        // The last chapter of a book steps into chapter 1 of the next book, and back again. Book 1
        // ends at chapter 50 in this data, so 1/50 goes to 2/1.
        assertArrayEquals(new int[]{2, 1}, VerseManager.getNextBookIdAndChapterId(context, false, "VIETCATH", "NAB", 1, 50));
        assertArrayEquals(new int[]{1, 50}, VerseManager.getPreviousBookIdAndChapterId(context, false, "VIETCATH", "NAB", 2, 1));
        // There is no step past the last chapter of book 73 or before 1/1, so null comes back
        // instead of wrapping round.
        assertNull(VerseManager.getNextBookIdAndChapterId(context, false, "VIETCATH", null, 73, 22));
        assertNull(VerseManager.getPreviousBookIdAndChapterId(context, false, "VIETCATH", null, 1, 1));
        // a next chapter without audio gives no next audio
        assertNull(VerseManager.getNextAudioUrl(context, 1, 1, "NAB"));
    }

    @Test
    public void historySkipsARepeatAndKeepsTheLastThirty() {
        // The same entry added twice in a row is stored once, so the history holds a single
        // NAB#1#1#0.
        VerseManager.addViewHistory(context, "NAB", 1, 1, 0);
        VerseManager.addViewHistory(context, "NAB", 1, 1, 0);
        assertEquals("NAB#1#1#0", prefs().getString("view_history", ""));
        for (int chapter = 2; chapter <= 40; chapter++) {
            VerseManager.addViewHistory(context, "NAB", 23, chapter, 0);
        }
        // Entries are joined by $, which split reads as a regex, hence the escape. Of the 40
        // distinct entries, 31 survive with the oldest dropped first, and the newest (chapter 40)
        // sits last.
        String[] entries = prefs().getString("view_history", "").split("\\$");
        assertEquals(31, entries.length);
        assertEquals("NAB#23#40#0", entries[30]);
    }

    @Test
    public void readingAloudStopsBeforeAChapterWithoutText() {
        startMain();
        // After chapter 2, the next verse is chapter 3's first, spoken with the chapter name
        // before it. Asked from chapter 3, the call gives null, which ends reading.
        assertEquals("Genesis 3. Verse 1 of Genesis 3: sample words to try the reader.",
                VerseManager.getNextSpeakVerse(context, "NAB", 1, 2, 6).content);
        assertNull(VerseManager.getNextSpeakVerse(context, "NAB", 1, 3, 6));
    }

    @Test
    public void anInterruptedDownloadAsksForTheRestAndAJunkFileIsFetchedAgain() throws Exception {
        // Writes the first 5000 bytes of the mp3 as an unfinished .tmp part, so the download must
        // fetch the rest and join them.
        startServer();
        byte[] mp3 = Files.readAllBytes(new File("stubs/stubserver/files/bible/vietcatholic/1_2.mp3").toPath());
        File folder = new File(AudioLink.getLocalFilePath(context));
        try (FileOutputStream part = new FileOutputStream(new File(folder, "chapter.mp3.tmp"))) {
            part.write(mp3, 0, 5000);
        }
        List<Object> events = download(folder, "chapter.mp3");
        // The success code is the next-to-last event, and the byte comparison shows the kept part
        // and the fetched rest lined up.
        assertEquals(TaskRunner.DOWNLOAD_SUCCESS, events.get(events.size() - 2));
        assertArrayEquals(mp3, Files.readAllBytes(new File(folder, "chapter.mp3").toPath()));

        // A file at the target name that is not audio is not taken as done: it is downloaded again
        // and replaced.
        Files.write(new File(folder, "chapter.mp3").toPath(), "not audio".getBytes());
        download(folder, "chapter.mp3");
        assertArrayEquals(mp3, Files.readAllBytes(new File(folder, "chapter.mp3").toPath()));

        // A valid file already in place ends the download at once, with the exist code as the
        // first event.
        assertEquals(TaskRunner.DOWNLOAD_FILE_EXIST, download(folder, "chapter.mp3").get(0));

        // a cancel left over from a download that ended on its failed call does not stop the next
        new File(folder, "chapter.mp3").delete();
        TaskRunner.getInstance().isCancelling.set(true);
        download(folder, "chapter.mp3");
        assertArrayEquals(mp3, Files.readAllBytes(new File(folder, "chapter.mp3").toPath()));

        // a server that ignores the range sends the whole file, which takes the part's place
        HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        whole.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        whole.start();
        // The proxy port property sends the download's request for audio.example to this server.
        System.setProperty("http.proxyPort", String.valueOf(whole.getAddress().getPort()));
        new File(folder, "chapter.mp3").delete();
        try (FileOutputStream part = new FileOutputStream(new File(folder, "chapter.mp3.tmp"))) {
            part.write(mp3, 0, 5000);
        }
        download(folder, "chapter.mp3");
        whole.stop(0);
        assertArrayEquals(mp3, Files.readAllBytes(new File(folder, "chapter.mp3").toPath()));
    }

    /**
     * Runs one download on the TaskRunner singleton and returns the first parameter of each
     * listener call, in order. The wait holds until the flag is cleared, the worker thread
     * reference is null and an event has arrived, so the next call never finds a download still
     * running.
     */
    List<Object> download(File folder, String fileName) throws InterruptedException {
        List<Object> events = new ArrayList<>();
        TaskRunner runner = TaskRunner.getInstance();
        runner.downloadListener = params -> events.add(params[0]);
        runner.filePath = folder.getPath();
        runner.fileName = fileName;
        runner.downloadUrl = "http://audio.example/bible/vietcatholic/1_2.mp3";
        runner.doInBackground();
        waitFor("download", () -> !runner.isDownloading.get() && runner.theDownloadThread == null && !events.isEmpty());
        return events;
    }

    @Test
    public void versionListFetchedFromTheServerOrItsError() throws Exception {
        startServer();
        List<String> errors = new ArrayList<>();
        // String.valueOf turns a missing error extra into "null", so a successful fetch is
        // recorded as "null" and a failure as its message.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(String.valueOf(intent.getStringExtra("error")));
            }
        }, new IntentFilter("com.jalbeza.bible.version"));
        MainNewActivity activity = startMain();

        AudioLink.crawlBibleVersion(activity);
        waitFor("config", () -> errors.size() == 1);
        assertEquals("null", errors.get(0));
        assertTrue(new File(AudioLink.getLocalFilePath(context), BuildConfig.CONFIG_FILE).exists());

        // With the server stopped the fetch fails, and the broadcast carries a real error.
        server.stop();
        AudioLink.crawlBibleVersion(activity);
        waitFor("error", () -> errors.size() == 2);
        assertFalse(errors.get(1).equals("null"));
    }
}
