/*
 * The engine is one static TextToSpeech, built on first use by getTextToSpeech and shared by the
 * service and the static voice helpers. speak is the one place that hands text to the engine and
 * refreshes the notification. speakVerse moves the bookId, chapterId and verseId fields and
 * broadcasts where the reading is. The utterance listener and the notification receiver both lead
 * back into speakVerse or stopSpeaking. A "speak" intent has to set the position fields before the
 * listener or the notification buttons can go on from them.
 */
package com.jalbeza.audio;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.BibleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads a Bible without recorded audio aloud with the text-to-speech engine, verse by verse: the
 * intent action "speak" starts at a verse, "stop" ends the reading. When a verse is done it goes on
 * with VerseManager.getNextSpeakVerse, into the next chapter too, and tells the page with
 * "com.jalbeza.audio" broadcasts. Its notification has play/pause, previous and next chapter, and
 * close.
 */
public class SpeakPlayService extends Service {
    /**
     * The Bible of the page's text-to-speech panel.
     */
    public static String bibleCode;
    /**
     * Set by speak and cleared by stopSpeaking; onDone reads it to decide whether to go on to the
     * next verse.
     */
    public static boolean isSpeaking;

    static TextToSpeech textToSpeech;

    /**
     * The Bible being read, taken from the "speak" intent; the static bibleCode instead picks the
     * engine's language and voice.
     */
    String speakBibleCode;
    int bookId, chapterId, verseId;
    String verseText;
    final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is registered with "#" and the package name added, so "speak_next#"
            // followed by the package name reaches the "speak_next" case.
            switch (intent.getAction().split("#")[0]) {
                case "speak_play":
                    if (isSpeaking) {
                        stopSpeaking();
                    } else if (verseText != null) {
                        speak(verseText);
                    }
                    break;
                case "speak_previous":
                    // VerseManager is asked for the chapter before this one; a null answer leaves
                    // the reading as it is (see speakChapter).
                    speakChapter(VerseManager.getPreviousBookIdAndChapterId(context, BibleConfig.useBookNumber, speakBibleCode, null, bookId, chapterId));
                    break;
                case "speak_next":
                    speakChapter(VerseManager.getNextBookIdAndChapterId(context, BibleConfig.useBookNumber, speakBibleCode, null, bookId, chapterId));
                    break;
                // Close stops the speech, takes the service out of the foreground, removes the
                // notification and tells the page "onDestroyApp".
                case "speak_close":
                    stopSpeaking();
                    stopForeground(true);
                    MediaNotificationManager.getInstance(true).destroyNotification(context);
                    sendStatus("onDestroyApp", null);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"speak_play", "speak_next", "speak_previous", "speak_close"}) {
            filter.addAction(action + "#" + getPackageName());
        }
        // From API 33 on, the export flag is passed explicitly; older versions use the overload
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }
        // a verse read to its end goes on with the next one
        getTextToSpeech(this).setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // Posting to the main looper keeps the position fields on one thread, and checking
                // isSpeaking again means a stop made in the meantime is not undone.
                handler.post(() -> {
                    if (isSpeaking) {
                        speakVerse(VerseManager.getNextSpeakVerse(SpeakPlayService.this, speakBibleCode, bookId, chapterId, verseId));
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                // An error from the engine ends the reading.
                handler.post(() -> stopSpeaking());
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extras that are missing give 0. The first verse's text comes with the intent; later
        // verses come from VerseManager.
        if (intent != null && "speak".equals(intent.getAction())) {
            speakBibleCode = intent.getStringExtra("bibleCode");
            bookId = intent.getIntExtra("bookId", 0);
            chapterId = intent.getIntExtra("chapterId", 0);
            verseId = intent.getIntExtra("verseId", 0);
            speak(intent.getStringExtra("verse"));
        } else if (intent != null && "stop".equals(intent.getAction())) {
            stopSpeaking();
        }
        // If the process is killed, the service is not started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the register in onCreate.
        unregisterReceiver(notificationReceiver);
        stopSpeaking();
        MediaNotificationManager.getInstance(true).destroyNotification(this);
        super.onDestroy();
    }

    void speak(String text) {
        verseText = text;
        isSpeaking = true;
        // QUEUE_FLUSH drops whatever was queued. Every verse uses the package name as its
        // utterance id.
        getTextToSpeech(this).speak(text, TextToSpeech.QUEUE_FLUSH, null, getPackageName());

        MediaNotificationManager notificationManager = MediaNotificationManager.getInstance(true);
        // The title reads book name, chapter, colon, verse, for example "Genesis 3:16".
        notificationManager.updateNotification(this, AudioLink.getBookNameByBookId(speakBibleCode, bookId) + " " + chapterId + ":" + verseId,
                false, bookId, chapterId);
        // false here and true in stopSpeaking mark whether speech is running.
        notificationManager.updatePlayButton(this, false);
        notificationManager.startForeground(this);
    }

    /**
     * A verse of another chapter opens that chapter on the page first; no verse ends the reading.
     */
    void speakVerse(VerseInfo verse) {
        if (verse == null) {
            stopSpeaking();
            return;
        }
        // Compared against the old position before the fields are updated, so the page changes
        // chapter only when the next verse lies in another chapter.
        if (verse.bookId != bookId || verse.chapterId != chapterId) {
            Intent intent = new Intent("com.jalbeza.audio");
            intent.putExtra("status", "onSelectChapter");
            intent.putExtra("bookId", verse.bookId);
            intent.putExtra("chapterId", verse.chapterId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        bookId = verse.bookId;
        chapterId = verse.chapterId;
        verseId = verse.verseId;
        // Sent for every verse, so the page follows the reading.
        Intent intent = new Intent("com.jalbeza.audio");
        intent.putExtra("status", "onScrollToVerse");
        intent.putExtra("bibleCode", speakBibleCode);
        intent.putExtra("verseId", verseId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        speak(convertVerseContent(verse.content));
    }

    /**
     * Reads the chapter from its first verse; null (no such chapter) leaves the reading as it is.
     */
    void speakChapter(int[] bookAndChapter) {
        if (bookAndChapter != null) {
            // Verse 0 is passed as the current one, so the next verse found is where the chapter's
            // reading starts.
            speakVerse(VerseManager.getNextSpeakVerse(this, speakBibleCode, bookAndChapter[0], bookAndChapter[1], 0));
        }
    }

    void stopSpeaking() {
        // The guard avoids building the engine just to stop it.
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
        isSpeaking = false;
        MediaNotificationManager.getInstance(true).updatePlayButton(this, true);
        sendStatus("onSpeakStop", speakBibleCode);
    }

    void sendStatus(String status, String code) {
        Intent intent = new Intent("com.jalbeza.audio");
        intent.putExtra("status", status);
        intent.putExtra("bibleCode", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The verse as it is read: its notes, bracketed words and markup left out.
     */
    public static String convertVerseContent(String content) {
        // The notes go before the tags so that their text goes with them. "In <f>a</f>the [x]
        // <i>day</i>" becomes "In the [x] <i>day</i>", then "In the   <i>day</i>", then "In the
        // day".
        return content.replaceAll("<f>.*?</f>", "").replaceAll("\\[[^\\]]+\\]", " ").replaceAll("<[^>]+>", "");
    }

    static TextToSpeech getTextToSpeech(Context context) {
        if (textToSpeech == null) {
            Context appContext = context.getApplicationContext();
            // The engine starts up asynchronously; language and voice are set in the callback once
            // it reports SUCCESS.
            textToSpeech = new TextToSpeech(appContext, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    setLanguageAndVoice(appContext);
                }
            });
        }
        return textToSpeech;
    }

    /**
     * The engine speaks the language of the page's Bible, in the voice chosen on the voice screen
     * when there is one.
     */
    static void setLanguageAndVoice(Context context) {
        // Uses the page's bibleCode, not speakBibleCode.
        BookItem bible = AudioLink.bibleMap.get(bibleCode);
        if (bible != null && bible.getLocale() != null) {
            textToSpeech.setLanguage(Locale.forLanguageTag(bible.getLocale()));
        }
        String savedVoice = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("tts_voice", null);
        Set<Voice> voices = textToSpeech.getVoices();
        // getVoices can return null; that case is read as no voices.
        for (Voice voice : voices == null ? new ArrayList<Voice>() : voices) {
            // A saved value matches a voice when it begins with that voice's name followed by "$";
            // without the "$", a name would also match a longer name that starts the same way.
            if (savedVoice != null && savedVoice.startsWith(voice.getName() + "$")) {
                textToSpeech.setVoice(voice);
            }
        }
        setSpeedAndPitch(context);
    }

    public static void initTTS(Activity activity) {
        getTextToSpeech(activity);
        setLanguageAndVoice(activity);
    }

    /**
     * The voice screen's bars run 0 to 100 with 50 as normal; 0 means never set.
     */
    public static void setSpeedAndPitch(Context context) {
        SharedPreferences pref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int speed = pref.getInt("tts_speed", 0);
        int pitch = pref.getInt("tts_pitch", 0);
        TextToSpeech tts = getTextToSpeech(context);
        // 0 gives 1.0, and otherwise the value is divided by 50: 25 gives 0.5 and 100 gives 2.0.
        tts.setSpeechRate(speed == 0 ? 1f : speed / 50f);
        tts.setPitch(pitch == 0 ? 1f : pitch / 50f);
    }

    /**
     * The engine's voices whose language is one of languages ("en", "vi").
     */
    public static List<Voice> getVoiceList(Context context, List<String> languages) {
        List<Voice> voiceList = new ArrayList<>();
        Set<Voice> voices = getTextToSpeech(context).getVoices();
        for (Voice voice : voices == null ? new ArrayList<Voice>() : voices) {
            // Only the language part of the locale is compared, so "en" takes in both en_US and
            // en_GB.
            if (languages.contains(voice.getLocale().getLanguage())) {
                voiceList.add(voice);
            }
        }
        return voiceList;
    }

    public static void testSpeak(Context context, Voice voice) {
        TextToSpeech tts = getTextToSpeech(context);
        // The voice stays set on the shared engine until setLanguageAndVoice runs again.
        tts.setVoice(voice);
        // QUEUE_FLUSH cuts off any verse being read.
        tts.speak(context.getString(R.string.sample_text), TextToSpeech.QUEUE_FLUSH, null, "test");
    }
}
