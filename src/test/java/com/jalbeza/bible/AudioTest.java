/*
 * Exercises chapter audio: the audio view's buttons, the playback service, the shared AudioPlayer
 * singleton, the verse list's play and repeat actions, chapter downloads, the media notification
 * with its broadcasts and key events, the audio toolbar's settings and the no-network case. Before
 * each test every media source is made 16 s long, so advancing the clock 17 s ends a chapter and
 * fractions of 16 s give exact positions. A tap on play starts a service whose intent the base
 * class delivers by hand; the tests then compare the player's status, address and position and the
 * toolbar title with what the action should produce.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.MediaNotificationManager;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.TaskRunner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

public class AudioTest extends AppTestCase {
    /**
     * The first chapter's stream address, used when nothing is downloaded; the next chapter's
     * address ends in 1_2.
     */
    static final String STREAM = "http://audio.example/bible/vietcatholic/1_1.mp3";

    @Before
    public void chaptersLastSixteenSeconds() {
        // MediaInfo(16000, 0) means a duration of 16,000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(16000, 0));
    }

    /**
     * Inside the audio layout, each Bible's player view is tagged audio_view_ plus its code.
     */
    static AudioView audioView(MainNewActivity main, String bibleCode) {
        return main.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode);
    }

    static MediaPlayer mediaPlayer() {
        // The singleton keeps its media player in a private AtomicReference, read by reflection so
        // the shadow can drive it.
        AtomicReference<MediaPlayer> player = ReflectionHelpers.getField(AudioPlayer.getInstance(), "mediaPlayerAtomicReference");
        return player.get();
    }

    /**
     * Taps play on the Bible's player and lets the service take the request.
     */
    void play(MainNewActivity main) {
        audioView(main, "VIETCATH").findViewById(R.id.audioPlay).performClick();
        // The tap only starts the service; its intent has to be delivered before anything plays.
        runStartedService();
        idle();
    }

    @Test
    public void playerPlaysPausesResumesStopsAndSeeks() {
        MainNewActivity main = startMain();
        AudioView player = audioView(main, "VIETCATH");
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("Kinh Thánh Việt Nam", ((TextView) player.findViewById(R.id.music_label)).getText().toString());

        play(main);
        AudioPlayer audio = AudioPlayer.getInstance();
        // Nothing is downloaded, so the player streams from the address.
        assertEquals(STREAM, audio.audioUrl);
        assertEquals(AudioPlayer.STATUS_PLAYING, audio.playerStatus);
        AudioButton button = player.findViewById(R.id.audioPlay);
        assertEquals(View.VISIBLE, button.pauseImageView.getVisibility());

        // After 4,600 ms the label shows whole seconds, 0:4 of 0:16, and the bar, on a 0 to 100
        // scale, stands at 4,600 / 16,000 = 28.75, so at least 25.
        idleFor(Duration.ofMillis(4600));
        assertEquals("0:4/0:16", ((TextView) player.findViewById(R.id.music_duration)).getText().toString());
        assertTrue(((SeekBar) player.findViewById(R.id.music_progress)).getProgress() >= 25);
        // verse 3 is read from 4 s to 6 s; the two Bibles' rows alternate, so it is row 4
        assertEquals("javascript:scrollToRow(4)", shadowOf((WebView) main.findViewById(R.id.verse_web_view)).getLastLoadedUrl());

        // The play button toggles: the first tap pauses and shows the play image, the second
        // resumes.
        button.performClick();
        idle();
        assertEquals(AudioPlayer.STATUS_PAUSED, audio.playerStatus);
        assertEquals(View.VISIBLE, button.buttonimage.getVisibility());
        button.performClick();
        idle();
        assertEquals(AudioPlayer.STATUS_PLAYING, audio.playerStatus);

        SeekBar bar = player.findViewById(R.id.music_progress);
        // setProgress alone does not seek; calling the listener's stop-tracking callback, as a
        // lifted finger would, does, and 75 % of 16,000 ms is 12,000 ms.
        bar.setProgress(75);
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(bar, "mOnSeekBarChangeListener").onStopTrackingTouch(bar);
        idle();
        assertEquals(12000, mediaPlayer().getCurrentPosition());

        // Stop returns the player to idle.
        player.findViewById(R.id.audioStop).performClick();
        idle();
        assertEquals(AudioPlayer.STATUS_IDLE, audio.playerStatus);
    }

    @Test
    public void afterAPlaybackErrorTheChapterPlaysAgain() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(16000, 0);
            // Playback fails with an unknown media error 1,000 ms in.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        MainNewActivity main = startMain();
        // as a device's player does, calls in a wrong state throw
        shadowOf(mediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        play(main);
        // By 1,500 ms the error has returned the player to idle.
        idleFor(Duration.ofMillis(1500));
        assertEquals(AudioPlayer.STATUS_IDLE, AudioPlayer.getInstance().playerStatus);
        // With wrong-state calls throwing, this second play reaching STATUS_PLAYING shows the
        // player was brought back to a state it can start from.
        play(main);
        assertEquals(AudioPlayer.STATUS_PLAYING, AudioPlayer.getInstance().playerStatus);
    }

    @Test
    public void playAndRepeatFromAVerse() throws Exception {
        MainNewActivity main = startMain();
        VerseManager verses = main.getVerseManager();
        // the seek ends when the test says, so the clock that drawing moves leaves the position be
        shadowOf(mediaPlayer()).setSeekDelay(-1);
        // Playing from row 4 seeks to its verse's start at 4,000 ms, and the seek completes only
        // when the listener is invoked by hand.
        verses.selectRow(4, "");
        verses.clickPlay("4");
        runStartedService();
        idle();
        shadowOf(mediaPlayer()).invokeSeekCompleteListener();
        assertEquals(4000, mediaPlayer().getCurrentPosition());
        // Seeks complete at once again for the repeat part.
        shadowOf(mediaPlayer()).setSeekDelay(0);

        verses.selectRow(4, "");
        verses.clickPlayRepeat("4");
        runStartedService();
        idle();
        assertEquals(AudioPlayer.REPEAT_MODE_VERSE, AudioPlayer.getInstance().repeatMode);
        // Starting at 4 s, 2,600 ms of clock reaches 6.6 s, past the verse's end, so the repeat
        // must already have jumped back.
        idleFor(Duration.ofMillis(2600));
        // past the verse's end (6 s) it goes back to its start
        assertTrue("at " + mediaPlayer().getCurrentPosition(), mediaPlayer().getCurrentPosition() < 6000);

        // a version with one audio address and no list of them plays its recording too
        BookItem vietcath = AudioLink.bibleMap.get("VIETCATH");
        // The single address is taken from the list's first entry before the list is removed.
        vietcath.setAudioUrl(vietcath.getAudioArray().getJSONObject(0).getString("url"));
        vietcath.setAudioArray(null);
        verses.clickPlay("2");
        // Playing row 2 in that form still starts the audio play service.
        assertEquals(AudioPlayService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadFetchesThreeChaptersWhichThenPlayFromTheFile() throws Exception {
        // Downloads go over plain http to the local StubServer.
        startServer();
        MainNewActivity main = startMain();
        AudioView player = audioView(main, "VIETCATH");
        DownloadButton download = player.findViewById(R.id.audioDownload);
        download.performClick();
        // Delivering the download intent starts fetching on background threads, so the test polls
        // rather than idling once.
        runStartedService();
        File folder = new File(AudioLink.getLocalFilePath(main));
        // Done when the third chapter's file exists and the downloading flag is down.
        waitFor("three chapters", () -> new File(folder, "bible_1_3_vietcath.mp3").exists()
                && !TaskRunner.getInstance().isDownloading.get());
        assertTrue(new File(folder, "bible_1_1_vietcath.mp3").exists() && new File(folder, "bible_1_2_vietcath.mp3").exists());
        assertEquals("Download finished", snackbarText(main));
        // The button shows its normal image again once the download is over.
        assertEquals(View.VISIBLE, download.buttonimage.getVisibility());

        play(main);
        // With the file on disk, play uses its path instead of the stream address.
        assertEquals(new File(folder, "bible_1_1_vietcath.mp3").getPath(), AudioPlayer.getInstance().audioUrl);

        // the label offers delete all, earlier chapters, this chapter, and share
        player.findViewById(R.id.music_label).performClick();
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals(4, menu.getListView().getAdapter().getCount());
        // Item 3, share, starts a chooser wrapping a send intent whose stream is a content URI for
        // the file, not its path.
        menu.performItemClick(3);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.jalbeza.bible.vietnamese.catholic.provider/files/bibleVietcath/bible_1_1_vietcath.mp3", shared.toString());

        // With files present, the download button opens a menu too; item 2, confirmed in the
        // dialog, deletes only the current chapter's file.
        download.performClick();
        menu = ShadowListPopupWindow.getLatestListPopupWindow();
        menu.performItemClick(2);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(folder, "bible_1_1_vietcath.mp3").exists());
        assertTrue(new File(folder, "bible_1_2_vietcath.mp3").exists());

        // a tap while downloading cancels
        TaskRunner.getInstance().isDownloading.set(true);
        download.performClick();
        assertTrue(TaskRunner.getInstance().isCancelling.get());
    }

    @Test
    public void theNextChapterPlaysWhenOneEndsOrTheSameOneWithRepeat() {
        MainNewActivity main = startMain();
        play(main);
        // 17 s ends the 16 s chapter; the app moves the toolbar and the player on to chapter 2 and
        // keeps playing.
        idleFor(Duration.ofSeconds(17));
        assertEquals("Sáng Thế Ký 2", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
        assertEquals("http://audio.example/bible/vietcatholic/1_2.mp3", AudioPlayer.getInstance().audioUrl);
        assertEquals(AudioPlayer.STATUS_PLAYING, AudioPlayer.getInstance().playerStatus);

        // With repeat on, the chapter's end replays the same address.
        prefs().edit().putBoolean("audio_repeat", true).apply();
        idleFor(Duration.ofSeconds(17));
        assertEquals("http://audio.example/bible/vietcatholic/1_2.mp3", AudioPlayer.getInstance().audioUrl);
        assertEquals(AudioPlayer.STATUS_PLAYING, AudioPlayer.getInstance().playerStatus);

        // sleep after this chapter
        prefs().edit().putBoolean("audio_repeat", false).putInt("sleep_timer", -1).apply();
        // With the timer set to end with the chapter, the chapter's end stops playback and the
        // title stays on chapter 2.
        idleFor(Duration.ofSeconds(17));
        assertEquals(AudioPlayer.STATUS_IDLE, AudioPlayer.getInstance().playerStatus);
        assertEquals("Sáng Thế Ký 2", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
    }

    @Test
    public void notificationAndMediaButtonsControlPlayback() {
        // Built directly rather than with start(), so the base class does not track it and the
        // test destroys it itself at the end.
        ActivityController<MainNewActivity> controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        MainNewActivity main = controller.get();
        idle();
        play(main);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The playing notification is posted under id 100 with the custom media layout.
        Notification notification = shadowOf(notifications).getNotification(100);
        assertEquals(R.layout.media_notification, notification.contentView.getLayoutId());

        String pkg = context.getPackageName();
        // Notification buttons send broadcasts whose action names end in # and the package name;
        // play toggles between pause and play.
        context.sendBroadcast(new Intent("action_play#" + pkg));
        idle();
        assertEquals(AudioPlayer.STATUS_PAUSED, AudioPlayer.getInstance().playerStatus);
        context.sendBroadcast(new Intent("action_play#" + pkg));
        idle();
        assertEquals(AudioPlayer.STATUS_PLAYING, AudioPlayer.getInstance().playerStatus);

        context.sendBroadcast(new Intent("action_next#" + pkg));
        idle();
        assertEquals("Sáng Thế Ký 2", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
        // controlAudio is private and takes media key events; it is called by reflection with a
        // previous-track key release, which goes back to chapter 1.
        ReflectionHelpers.callInstanceMethod(MediaNotificationManager.getInstance(false), "controlAudio",
                ReflectionHelpers.ClassParameter.from(Context.class, context),
                ReflectionHelpers.ClassParameter.from(KeyEvent.class, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        idle();
        assertEquals("http://audio.example/bible/vietcatholic/1_1.mp3", AudioPlayer.getInstance().audioUrl);
        // one press of a headset's next button, down and up, moves one chapter
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            ReflectionHelpers.callInstanceMethod(MediaNotificationManager.getInstance(false), "controlAudio",
                    ReflectionHelpers.ClassParameter.from(Context.class, context),
                    ReflectionHelpers.ClassParameter.from(KeyEvent.class, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)));
        }
        idle();
        assertEquals("http://audio.example/bible/vietcatholic/1_2.mp3", AudioPlayer.getInstance().audioUrl);
        // A release of the headset hook button pauses playback.
        ReflectionHelpers.callInstanceMethod(MediaNotificationManager.getInstance(false), "controlAudio",
                ReflectionHelpers.ClassParameter.from(Context.class, context),
                ReflectionHelpers.ClassParameter.from(KeyEvent.class, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        idle();
        assertEquals(AudioPlayer.STATUS_PAUSED, AudioPlayer.getInstance().playerStatus);

        // a tap on the notification opens the playing chapter
        VerseManager.selectChapter(main, 47, 1);
        controller.newIntent(new Intent(main, MainNewActivity.class).putExtra("book_id", 1).putExtra("chapter_id", 1));
        idle();
        assertEquals("Sáng Thế Ký 1", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());

        // Close stops playback and finishes the activity.
        context.sendBroadcast(new Intent("action_close#" + pkg));
        idle();
        assertTrue(main.isFinishing());
        assertFalse(AudioPlayer.getInstance().isPlaying());
        controller.pause().stop().destroy();
    }

    @Test
    public void audioToolbarSetsSpeedRepeatHideVerseAndSleepTimer() {
        MainNewActivity main = startMain();
        RadioGroup toolbar = main.findViewById(R.id.audio_setting_radio_group);

        // Child 0 opens six playback speeds, and item 3 stores 1.5X.
        toolbar.getChildAt(0).performClick();
        ListPopupWindow speeds = ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals(6, speeds.getListView().getAdapter().getCount());
        speeds.performItemClick(3);
        assertEquals("1.5X", prefs().getString("audio_speed_key", null));

        // Child 1 switches chapter repeat on, both in preferences and in the player.
        toolbar.getChildAt(1).performClick();
        assertTrue(prefs().getBoolean("audio_repeat", false));
        assertEquals(AudioPlayer.REPEAT_MODE_CHAPTER, AudioPlayer.getInstance().repeatMode);

        // Child 2 hides the audio layout, and the floating button brings it back.
        toolbar.getChildAt(2).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.audioLayout).getVisibility());
        main.findViewById(R.id.fab_audio_view).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.audioLayout).getVisibility());

        // Child 3 shows the verse numbers as a two-row table, and tapping a cell scrolls the page
        // to that verse's row.
        toolbar.getChildAt(3).performClick();
        PopupWindow grid = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TableLayout numbers = (TableLayout) grid.getContentView();
        assertEquals(2, numbers.getChildCount());
        ((TableRow) numbers.getChildAt(1)).getChildAt(2).performClick();
        idle();
        assertEquals("javascript:scrollToRow(12)", shadowOf((WebView) main.findViewById(R.id.verse_web_view)).getLastLoadedUrl());

        play(main);
        // With playback running, child 4 lists sleep times; item 3 is five minutes, shown on the
        // button as 05:00.
        toolbar.getChildAt(4).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(3);
        idle();
        assertEquals(5, prefs().getInt("sleep_timer", 0));
        assertEquals("05:00", ((RadioButton) toolbar.getChildAt(4)).getText().toString());
        // the timer counts wall-clock time: let five minutes pass
        prefs().edit().putLong("sleep_timer_start_time", System.currentTimeMillis() - 5 * 60 * 1000).apply();
        // The two seconds of clock let the timer check run; it pauses playback and puts the label
        // back.
        idleFor(Duration.ofSeconds(2));
        assertEquals(AudioPlayer.STATUS_PAUSED, AudioPlayer.getInstance().playerStatus);
        assertEquals("Timer", ((RadioButton) toolbar.getChildAt(4)).getText().toString());
    }

    @Test
    public void withoutANetworkAChapterNotDownloadedDoesNotPlay() {
        MainNewActivity main = startMain();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network and nothing is downloaded, so play ends with a snackbar and
        // the button keeps its play image.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        play(main);
        assertEquals("Network not connected", snackbarText(main));
        AudioButton button = audioView(main, "VIETCATH").findViewById(R.id.audioPlay);
        assertEquals(View.VISIBLE, button.buttonimage.getVisibility());
    }
}
