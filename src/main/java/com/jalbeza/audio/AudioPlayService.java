/*
 * Runs Bible chapter audio in the background: it starts playback from "audio" intents, reacts to
 * play, next, previous and close broadcasts, chains chapter downloads, downloads a zipped
 * database, and pauses playback during phone calls. Start commands arrive in onStartCommand and
 * are passed to playAudioFromIntent, downloadAudioFile or downloadDatabase. The shared singletons
 * AudioPlayer, TaskRunner and MediaNotificationManager hold the player state, the download state
 * and the notification. Progress and state are reported to the rest of the app as local
 * broadcasts. onCreate must run before playAudio, because it sets the directory where downloaded
 * audio is stored.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.AudioInfo;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.io.File;

/**
 * Acts as both the player's audio listener and the task runner's download listener, so chapter
 * completion calls onAudioCompletion and each download step calls onDownloadStatus.
 */
public class AudioPlayService extends Service implements AudioListener, DownloadListener {

    /**
     * Local audio directory, set in onCreate; playAudio and the download methods join file names
     * onto it to find or store audio files.
     */
    public String filePath;

    public static final int DOWNLOAD_MAX_FILES = 20;

    private TelephonyManager telephonyManager;

    private PhoneStateListener phoneStateListener;

    private int sleepTimerCount;

    /**
     * Set only when a call interrupts audio that was playing, so that the idle state resumes only
     * playback that a call paused.
     */
    private boolean ongoingCall = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound; all work arrives through start intents and
        // the registered receiver.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.filePath = AudioLink.getLocalFilePath(this);
        this.callStateListener();
        // registering broadcast receiver for audio resource
        IntentFilter audioFilter = new IntentFilter();
        // Each action is suffixed with "#" and the package name; onReceive splits on "#" to
        // recover the bare action.
        audioFilter.addAction("action_play" + "#" + this.getPackageName());
        audioFilter.addAction("action_next" + "#" + this.getPackageName());
        audioFilter.addAction("action_previous" + "#" + this.getPackageName());
        audioFilter.addAction("action_close" + "#" + this.getPackageName());
        // Priority only matters for ordered broadcasts.
        audioFilter.setPriority(700);
        // From Android 13, a receiver registered at runtime must state whether it is exported, so
        // the two-argument overload is used only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(audioReceiver, audioFilter, RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(audioReceiver, audioFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and unknown actions are ignored.
        if (null != intent && null != intent.getAction()) {
            switch (intent.getAction()) {
                case "audio":
                    this.playAudioFromIntent(intent);
                    break;
                case "download":
                    this.downloadAudioFile(intent);
                    break;
                case "downloadDatabase":
                    this.downloadDatabase(intent);
                    break;
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actions = intent.getAction();
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            // For example, "action_next#<package>" becomes "action_next".
            switch (actions.split("#")[0]) {
                case "action_play":
                    // Toggles playback: pause if playing, otherwise play. The notification button
                    // gets true after a pause and false after a resume, and a status broadcast
                    // lets app screens follow the change.
                    MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(false);
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.pause();
                        // change the notification status
                        mediaNotificationManager.updatePlayButton(getApplicationContext(), true);
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.jalbeza.audio");
                        statusIntent.putExtra("status", "onAudioStop");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
                    } else {
                        audioPlayer.play(context);
                        // change the notification status
                        mediaNotificationManager.updatePlayButton(getApplicationContext(), false);
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.jalbeza.audio");
                        statusIntent.putExtra("status", "onAudioStartPlay");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
                    }
                    break;
                case "action_close":
                    closeNotification(context);
                    break;
                case "action_previous":
                    playPreviousOrNextAudio(context, -1);
                    break;
                case "action_next":
                    playPreviousOrNextAudio(context, 1);
            }
        }
    };

    /**
     * Pauses first, removes the foreground state and the notification, broadcasts "onDestroyApp",
     * and stops the player last.
     */
    void closeNotification(Context context) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        audioPlayer.pause();
        // destroy notification
        this.stopForeground(true);
        MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(false);
        mediaNotificationManager.destroyNotification(context.getApplicationContext());
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.jalbeza.audio");
        statusIntent.putExtra("status", "onDestroyApp");
        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
        // stop the audio player
        audioPlayer.stop();
    }

    /**
     * Needs a positive bookId, a positive chapterId and a non-null bibleCode; otherwise nothing
     * plays and the service does not go foreground. The listener is set first so that completion
     * of this chapter reaches onAudioCompletion. endPlayTime defaults to -1 when absent.
     */
    void playAudioFromIntent(Intent intent) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        audioPlayer.audioListener = this;
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        String bibleCode = intent.getStringExtra("bibleCode");
        if (bookId > 0 && chapterId > 0 && null != bibleCode) {
            int startPlayTime = intent.getIntExtra("startPlayTime", 0);
            int endPlayTime = intent.getIntExtra("endPlayTime", -1);
            audioPlayer.repeatMode = intent.getIntExtra("repeatMode", 0);
            audioPlayer.startPlayTime = startPlayTime;
            audioPlayer.endPlayTime = endPlayTime;
            // get the audio file name and url
            String fileName = intent.getStringExtra("fileName");
            String downloadUrl = intent.getStringExtra("downloadUrl");
            // play audio
            playAudio(getApplicationContext(), bibleCode, bookId, chapterId, downloadUrl, fileName, startPlayTime);
            MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(false);
            // The foreground call comes after playAudio, including when playAudio returned early
            // because there was no network.
            mediaNotificationManager.startForeground(this);
        }
    }

    /**
     * direction -1 moves to the previous chapter, 1 to the next, and any other value
     * (onAudioCompletion passes 0) replays the current chapter. The current position comes from
     * the params that playAudio stored on the player.
     */
    void playPreviousOrNextAudio(Context context, int direction) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        int bookId = (int) audioPlayer.getParam("bookId");
        int chapterId = (int) audioPlayer.getParam("chapterId");
        String bibleCode = (String) audioPlayer.getParam("bibleCode");
        if (bookId > 0 && chapterId > 0 && null != bibleCode) {
            int[] bookIdAndChapterId;
            switch (direction) {
                case -1:
                    bookIdAndChapterId = VerseManager.getPreviousBookIdAndChapterId(context,
                            BibleConfig.useBookNumber,
                            bibleCode, null, bookId, chapterId);
                    break;
                case 1:
                    bookIdAndChapterId = VerseManager.getNextBookIdAndChapterId(context,
                            BibleConfig.useBookNumber,
                            bibleCode, null, bookId, chapterId);
                    break;
                default:
                    bookIdAndChapterId = new int[]{bookId, chapterId};
            }
            // Null means VerseManager found no chapter in that direction, so playback stops there.
            if (null == bookIdAndChapterId) {
                return;
            }
            int newBookId = bookIdAndChapterId[0];
            int newChapterId = bookIdAndChapterId[1];
            // get the audio file
            AudioInfo audioInfo = VerseManager.getAudioUrl(context, newBookId, newChapterId, bibleCode);
            // Broadcasts "onAudioCompletion" with the new position before playing, so listeners
            // can switch to that chapter. The new chapter always starts from time 0.
            if (audioInfo != null) {
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.jalbeza.audio");
                statusIntent.putExtra("status", "onAudioCompletion");
                statusIntent.putExtra("bookId", newBookId);
                statusIntent.putExtra("chapterId", newChapterId);
                statusIntent.putExtra("bibleCode", bibleCode);
                LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
                // play the new audio
                playAudio(context, bibleCode, newBookId, newChapterId, audioInfo.getAudioUrl(),
                        audioInfo.getFileName(), 0);
            }
        }
    }

    /**
     * Stores the position on the player, then picks a source. A null audioUrl resumes the player's
     * current media. An existing local file plays from the file path. Otherwise the audio streams
     * from audioUrl when the network is up. With no network, checkNetwork broadcasts an error and
     * the notification is not updated.
     */
    void playAudio(Context context, String bibleCode, int bookId, int chapterId, String audioUrl, String fileName, int startPlayTime) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        audioPlayer.putParam("bookId", bookId);
        audioPlayer.putParam("chapterId", chapterId);
        audioPlayer.putParam("bibleCode", bibleCode);
        // get the book name
        String bookName = bookId > 0 ? AudioLink.getBookNameByBookId(bibleCode, bookId) : "";
        bookName += " " + chapterId;
        audioPlayer.startPlayTime = startPlayTime;
        String path = this.filePath + "/" + fileName;
        File file = new File(path);
        if (null == audioUrl) {
            audioPlayer.play(context);
        } else if (file.exists()) {
            audioPlayer.playUrl(context, path);
        } else if (checkNetwork(context)) {
            audioPlayer.playUrl(context, audioUrl);
        } else {
            return;
        }
        // change the notification status
        MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(false);
        mediaNotificationManager.updateNotification(context, bookName, true, bookId, chapterId);
    }

    /**
     * Returns true when connected. Otherwise it broadcasts "onAudioError" with the localized
     * no-network message and returns false, so callers only need to return.
     */
    static boolean checkNetwork(Context context) {
        if (Util.isNetworkConnected(context)) {
            return true;
        } else {
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.jalbeza.audio");
            statusIntent.putExtra("status", "onAudioError");
            String errorMessage = context.getResources().getString(R.string.network_not_connected);
            statusIntent.putExtra("errorMessage", errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
            return false;
        }
    }

    /**
     * Works as a toggle: if any download is running, it is cancelled and the chain counter is
     * reset to 0. Otherwise a download of the zip at the given url starts, and it is unzipped when
     * done.
     */
    void downloadDatabase(Intent intent) {
        TaskRunner taskRunner = TaskRunner.getInstance();
        if (taskRunner.isDownloading.get()) {
            taskRunner.downloadIndex.set(0);
            taskRunner.cancelTask();
        } else if (!checkNetwork(this)) {
            return;
        } else {
            String url = intent.getStringExtra("url");
            String fileName = intent.getStringExtra("fileName");
            taskRunner.downloadListener = this;
            taskRunner.downloadIndex.set(0);
            taskRunner.needUnZip.set(true);
            taskRunner.fileName = fileName;
            taskRunner.filePath = AudioLink.getLocalFilePath(this);
            taskRunner.downloadUrl = url;
            // bookId and chapterId 0 are how onDownloadStatus tells a database download apart from
            // a chapter download.
            taskRunner.paramMap.put("bookId", 0);
            taskRunner.paramMap.put("chapterId", 0);
            taskRunner.paramMap.put("langId", 0);
            taskRunner.doInBackground();
        }
    }

    /**
     * Also a toggle: a running download is cancelled instead. Otherwise the counter is set to 3,
     * which limits the chain to three files. The requested chapter is the first, and
     * downloadNextAudio adds at most two more.
     */
    void downloadAudioFile(Intent intent) {
        TaskRunner taskRunner = TaskRunner.getInstance();
        if (taskRunner.isDownloading.get()) {
            taskRunner.downloadIndex.set(0);
            taskRunner.cancelTask();
        } else if (!checkNetwork(this)) {
            return;
        } else {
            taskRunner.downloadIndex.set(3);
            int bookId = intent.getIntExtra("bookId", 0);
            int chapterId = intent.getIntExtra("chapterId", 0);
            String bibleCode = intent.getStringExtra("bibleCode");
            // With a non-positive id, nothing is queued, although the counter is already set to 3.
            if (bookId > 0 && chapterId > 0) {
                AudioInfo audioInfo = VerseManager.getAudioUrl(this, bookId, chapterId, bibleCode);
                if (null == audioInfo) {
                    return;
                }
                taskRunner.downloadListener = this;
                taskRunner.needUnZip.set(false);
                taskRunner.fileName = audioInfo.getFileName();
                taskRunner.filePath = AudioLink.getLocalFilePath(this);
                taskRunner.downloadUrl = audioInfo.getAudioUrl();
                taskRunner.paramMap.put("bookId", bookId);
                taskRunner.paramMap.put("chapterId", chapterId);
                taskRunner.paramMap.put("bibleCode", bibleCode);
                taskRunner.doInBackground();
            }
        }
    }

    @Override
    public void onDestroy() {
        // destroy notification
        this.stopForeground(true);
        // The listener exists only on versions below S (see callStateListener), so it is
        // unregistered only when it was created.
        if (this.phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(false);
        mediaNotificationManager.destroyNotification(this.getApplicationContext());
        mediaNotificationManager.destroyMediaSession(this.getApplicationContext());
        // unregister audio listener
        this.unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    /**
     * Reads settings from the "BIBLE" preferences. With repeat on, the same chapter replays
     * (direction 0). Otherwise sleep_timer -1 stops playback. -2 allows exactly one more chapter:
     * it is rewritten to -1 here, so the next completion stops. Any other value moves on to the
     * next chapter.
     */
    @Override
    public void onAudioCompletion() {
        // get the repeat audio option
        SharedPreferences sharedPreferences = getSharedPreferences("BIBLE", MODE_PRIVATE);
        boolean isRepeatAudio = sharedPreferences.getBoolean("audio_repeat", false);
        if (isRepeatAudio) {
            playPreviousOrNextAudio(this, 0);
        } else {
            int sleepTimer = sharedPreferences.getInt("sleep_timer", 0);
            if (sleepTimer == -1) {
                return;
            } else if (sleepTimer == -2) {
                // set sleep timer to off
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("sleep_timer", -1);
                editor.apply();
            }
            // change audio
            playPreviousOrNextAudio(this, 1);
        }
    }

    /**
     * params[0] is the message code. bookId and chapterId are read before downloadNextAudio
     * overwrites paramMap, so the broadcast describes the file just reported, not the next one.
     * Zero ids mean a database download, whose raw params go out on the
     * "com.jalbeza.database.download" action.
     */
    @Override
    public void onDownloadStatus(Object... params) {
        int messageCode = (int) params[0];
        TaskRunner taskRunner = TaskRunner.getInstance();
        int bookId = (int) taskRunner.paramMap.get("bookId");
        int chapterId = (int) taskRunner.paramMap.get("chapterId");
        String bibleCode = (String) taskRunner.paramMap.get("bibleCode");
        if (bookId == 0 && chapterId == 0) {
            // downloading database file
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.jalbeza.database.download");
            statusIntent.putExtra("param", params);
            LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
        } else {
            // download the next chapter
            if (messageCode == TaskRunner.DOWNLOAD_FINISH) {
                downloadNextAudio(bookId, chapterId, bibleCode);
            }
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.jalbeza.audio");
            statusIntent.putExtra("status", "onDownloadStatus");
            statusIntent.putExtra("param", params);
            statusIntent.putExtra("bookId", bookId);
            statusIntent.putExtra("chapterId", chapterId);
            statusIntent.putExtra("bibleCode", bibleCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
        }
    }

    /**
     * VerseManager returns {bookId, chapterId, url, fileName} for the chapter after the given one,
     * or null when there is none, which ends the chain. needUnZip is left as it was set for the
     * first file.
     */
    void downloadNextAudio(int bookId, int chapterId, String bibleCode) {
        Object[] nextAudioUrl = VerseManager.getNextAudioUrl(this, bookId, chapterId, bibleCode);
        if (null != nextAudioUrl) {
            int nextBookId = (int) nextAudioUrl[0];
            int nextChapterId = (int) nextAudioUrl[1];
            String audioUrl = (String) nextAudioUrl[2];
            String fileName = (String) nextAudioUrl[3];
            TaskRunner taskRunner = TaskRunner.getInstance();
            // Counter trace starting at 3: the first finish gives 2, so the next file is fetched.
            // The second gives 1, so another is fetched. The third gives 0, so the chain stops. A
            // cancel resets the counter to 0, which ends the chain immediately.
            if (taskRunner.downloadIndex.addAndGet(-1) > 0) {
                taskRunner.downloadListener = this;
                taskRunner.paramMap.put("bookId", nextBookId);
                taskRunner.paramMap.put("chapterId", nextChapterId);
                taskRunner.paramMap.put("bibleCode", bibleCode);
                taskRunner.fileName = fileName;
                taskRunner.filePath = AudioLink.getLocalFilePath(this);
                taskRunner.downloadUrl = audioUrl;
                taskRunner.doInBackground();
            }
        }
    }

    /**
     * Forwards TelephonyCallback call-state changes to a CallBack.
     */
    class CustomTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {

        private CallBack callBack;

        public CustomTelephonyCallback(CallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        public void onCallStateChanged(int state) {
            callBack.callStateChanged(state);
        }
    }

    interface CallBack {
        void callStateChanged(int state);
    }

    /**
     * Ringing or off-hook pauses only audio that is playing, and records that in ongoingCall. Idle
     * resumes only when that flag is set, and clears it first.
     */
    void processPhoneState(Context context, int state) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (ongoingCall) {
                    ongoingCall = false;
                    audioPlayer.play(context);
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                // pause the audio player during a call
                if(audioPlayer.isPlaying()) {
                    audioPlayer.pause();
                    ongoingCall = true;
                }
                break;
        }
    }

    /**
     * On versions below S, a PhoneStateListener is registered for call-state changes. It is kept
     * in a field so that onDestroy can unregister it.
     */
    private void callStateListener() {
        this.telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Captured so the anonymous listener can pass the service as the context to
        // processPhoneState.
        final Context context = this;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            this.phoneStateListener = new PhoneStateListener() {

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    processPhoneState(context, state);
                }
            };
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
