/*
 * Drives SpeakPlayService's text-to-speech reading from the main screen's player, its notification
 * and the voice settings screen. Each test checks the text the engine was last asked to speak, the
 * toolbar title and the shared static isSpeaking flag. The engine sits in a static field of the
 * service, so the helpers reach it by reflection and hold its progress listener themselves. This
 * lets each test end verses one at a time with verseDone, and every player click is followed by
 * startService so the service handles it.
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
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.setting.VoiceSettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

public class SpeakTest extends AppTestCase {

    /**
     * The engine is read from the service's static field so the test works on the same instance
     * the service speaks through.
     */
    static TextToSpeech engine() {
        return ReflectionHelpers.getStaticField(SpeakPlayService.class, "textToSpeech");
    }

    static String spoken() {
        return shadowOf(engine()).getLastSpokenText();
    }

    UtteranceProgressListener reader;

    /**
     * Robolectric's engine finishes each verse at once; the test says when instead.
     */
    void startService() {
        // The listener is captured once, on the first start. Clearing the engine's own field means
        // speak() has nobody to report completion to, so a verse ends only when verseDone calls
        // the captured listener.
        if (reader == null) {
            createService(SpeakPlayService.class);
            reader = shadowOf(engine()).getUtteranceProgressListener();
            ReflectionHelpers.setField(engine(), "mUtteranceProgressListener", null);
        }
        runStartedService();
    }

    /**
     * The engine has read the verse to its end.
     */
    void verseDone() {
        // Passes the package name as the utterance id, and idle runs the queued work so the next
        // verse is spoken before the test checks.
        reader.onDone(context.getPackageName());
        idle();
    }

    static String title(MainNewActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString();
    }

    @Test
    public void aBibleWithoutRecordingsIsReadVerseByVerseIntoTheNextChapter() {
        MainNewActivity main = startMain();
        AudioView player = main.findViewById(R.id.audioLayout).findViewWithTag("audio_view_NAB");
        assertEquals("New American Bible", ((TextView) player.findViewById(R.id.music_label)).getText().toString());
        AudioButton play = player.findViewById(R.id.audioPlay);

        play.performClick();
        startService();
        assertTrue(SpeakPlayService.isSpeaking);
        assertEquals(View.VISIBLE, play.pauseImageView.getVisibility());
        assertEquals("verse 1 of genesis 1  sample words to try the reader.a", spoken());

        verseDone();
        assertEquals("Verse 2 of Genesis 1: sample words to try the reader.", spoken());
        // The verse WebView follows the reading through a javascript scroll call.
        assertEquals("javascript:scrollToRow(3)", shadowOf((WebView) main.findViewById(R.id.verse_web_view)).getLastLoadedUrl());
        // Six more completions reach the last verse of Genesis 1. The next one moves into Genesis
        // 2, changing the title and prefixing the spoken text with the chapter name.
        for (int verse = 3; verse <= 8; verse++) {
            verseDone();
        }
        verseDone();
        assertEquals("Sáng Thế Ký 2", title(main));
        assertEquals("Genesis 2. Verse 1 of Genesis 2: sample words to try the reader.", spoken());

        // a verse tapped on the page is read from there
        main.getVerseManager().clickPlay("5");
        startService();
        assertEquals("Verse 3 of Genesis 2: sample words to try the reader.", spoken());

        // with repeat on, the chapter's end goes back to its first verse
        prefs().edit().putBoolean("audio_repeat", true).apply();
        // From verse 3, three completions reach verse 6 and the fourth wraps to verse 1 of the
        // same chapter, so the title stays on chapter 2.
        for (int verse = 4; verse <= 7; verse++) {
            verseDone();
        }
        assertEquals("Sáng Thế Ký 2", title(main));
        assertEquals("Verse 1 of Genesis 2: sample words to try the reader.", spoken());

        // The play button toggles: the first click pauses and shows the play image, and the second
        // resumes. Stop also halts the engine itself.
        play.performClick();
        startService();
        assertFalse(SpeakPlayService.isSpeaking);
        assertEquals(View.VISIBLE, play.buttonimage.getVisibility());
        play.performClick();
        startService();
        assertTrue(SpeakPlayService.isSpeaking);
        player.findViewById(R.id.audioStop).performClick();
        startService();
        assertFalse(SpeakPlayService.isSpeaking);
        assertTrue(shadowOf(engine()).isStopped());
    }

    @Test
    public void notificationPausesMovesAndCloses() {
        MainNewActivity main = startMain();
        main.findViewById(R.id.audioLayout).findViewWithTag("audio_view_NAB").findViewById(R.id.audioPlay).performClick();
        startService();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 100 with the TTS media layout.
        Notification notification = shadowOf(notifications).getNotification(100);
        assertEquals(R.layout.media_tts_notification, notification.contentView.getLayoutId());

        String pkg = context.getPackageName();
        // Each notification action is a broadcast named action#package. Play toggles pause, next
        // and previous change chapter, and close stops reading and finishes the main screen.
        context.sendBroadcast(new Intent("speak_play#" + pkg));
        idle();
        assertFalse(SpeakPlayService.isSpeaking);
        context.sendBroadcast(new Intent("speak_play#" + pkg));
        idle();
        assertTrue(SpeakPlayService.isSpeaking);
        assertEquals("verse 1 of genesis 1  sample words to try the reader.a", spoken());

        context.sendBroadcast(new Intent("speak_next#" + pkg));
        idle();
        assertEquals("Sáng Thế Ký 2", title(main));
        assertEquals("Verse 1 of Genesis 2: sample words to try the reader.", spoken());
        context.sendBroadcast(new Intent("speak_previous#" + pkg));
        idle();
        assertEquals("Sáng Thế Ký 1", title(main));

        context.sendBroadcast(new Intent("speak_close#" + pkg));
        idle();
        assertFalse(SpeakPlayService.isSpeaking);
        assertTrue(main.isFinishing());
    }

    @Test
    public void voiceSettingsSaveSpeedPitchAndVoice() {
        // Two voices are offered, but only the US English one ends up in the list.
        Voice english = new Voice("en-us-voice", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        ShadowTextToSpeech.addVoice(english);
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-voice", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        MainNewActivity main = startMain();
        clickMenu(main, R.id.menu_audio_setting);
        // The request intent is peeked before startNext so the settings result can be sent back to
        // the main screen later.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        VoiceSettingActivity voices = startNext(main, VoiceSettingActivity.class);

        ((SeekBar) voices.findViewById(R.id.sb_tts_speed)).setProgress(75);
        ((SeekBar) voices.findViewById(R.id.sb_tts_pitch)).setProgress(25);
        assertEquals(75, prefs().getInt("tts_speed", 0));
        assertEquals(25, prefs().getInt("tts_pitch", 0));

        ListView list = voices.findViewById(R.id.voice_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("en-us-voice", ((TextView) row.findViewById(R.id.tv_voice_name)).getText().toString());
        row.performClick();
        // The chosen voice is saved as $-joined fields: name, locale, quality 400 (QUALITY_HIGH)
        // and latency 300 (LATENCY_NORMAL), then two more. Picking it also speaks a sample and
        // sets it on the engine.
        assertEquals("en-us-voice$en_US$400$300$$0", prefs().getString("tts_voice", null));
        assertEquals("Sample text", spoken());
        assertEquals(english, shadowOf(engine()).getCurrentVoice());

        close(voices);
        // Returning the settings result makes the main screen apply the saved values: the stored
        // speed 75 and pitch 25 reach the engine as 150 and 50.
        shadowOf(main).receiveResult(request, shadowOf(voices).getResultCode(), null);
        idle();
        Bundle params = ReflectionHelpers.getField(engine(), "mParams");
        assertEquals(150, ((Number) params.get(TextToSpeech.Engine.KEY_PARAM_RATE)).intValue());
        assertEquals(50, ((Number) params.get(TextToSpeech.Engine.KEY_PARAM_PITCH)).intValue());
    }
}
