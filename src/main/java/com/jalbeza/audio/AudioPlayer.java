/*
 * Plays one audio stream through a single shared MediaPlayer and reports its state to the app
 * through local broadcasts. Public calls such as playUrl, play, pause, seekTo and resetMediaPlayer
 * post runnables to one background HandlerThread, so media operations run in the order they were
 * made. playUrl prepares asynchronously. onPrepared then seeks to startPlayTime, starts playback
 * and launches a 500 ms progress loop, which sends progress, updates the notification, applies the
 * sleep timer and repeats a verse range. playerStatus is the shared state: the loop runs only
 * while it is STATUS_PLAYING, so stopTimer, pause, stop, errors and completion end it by changing
 * that status.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * The one player for the whole app; this class never replaces it, it only resets it and reuses
     * it for each new url.
     */
    private final AtomicReference<MediaPlayer> mediaPlayerAtomicReference = new AtomicReference<MediaPlayer>(new MediaPlayer());
    private static AudioPlayer globalPlayer;

    /**
     * Free-form values shared with callers through putParam and getParam; the constructor seeds
     * bookId and chapterId with 0.
     */
    public final AtomicReference<Map<String, Object>> paramMapAtomicReference = new AtomicReference<Map<String, Object>>(new HashMap<String, Object>());

    private long timerStartTime;
    private Runnable timerRunnable;
    private Context appContext;
    private final Handler threadHandler;
    public String audioUrl;

    /**
     * Kept by this class rather than queried from MediaPlayer; isPlaying, isPaused and the
     * progress loop read only this value.
     */
    public int playerStatus;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PREPARE = 1;
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 3;

    public static final int REPEAT_MODE_DEFAULT = 0;
    public static final int REPEAT_MODE_CHAPTER = 1;
    public static final int REPEAT_MODE_VERSE = 2;
    /**
     * Only REPEAT_MODE_VERSE changes behavior in this class: the progress loop jumps back to
     * startPlayTime once the position passes endPlayTime.
     */
    public int repeatMode;

    /**
     * Positions in milliseconds, as MediaPlayer.seekTo takes them; a startPlayTime of 0 or less
     * means playback starts without a seek.
     */
    public int startPlayTime;
    public int endPlayTime;

    public AudioListener audioListener;

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static AudioPlayer getInstance() {
        if (globalPlayer == null) {
            globalPlayer = new AudioPlayer();
        }
        return globalPlayer;
    }

    private AudioPlayer() {
        paramMapAtomicReference.get().put("bookId", 0);
        paramMapAtomicReference.get().put("chapterId", 0);
        this.playerStatus = STATUS_IDLE;

        // The player's listeners are registered from the new thread once its looper exists; the
        // completion listener is added later, in startPlayer.
        final HandlerThread thread = new HandlerThread("jalbezaMediaPlayer") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                try {
                    MediaPlayer mediaPlayer = mediaPlayerAtomicReference.get();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnBufferingUpdateListener(AudioPlayer.this);
                    mediaPlayer.setOnPreparedListener(AudioPlayer.this);
                    mediaPlayer.setOnErrorListener(AudioPlayer.this);
                } catch (Throwable e) {
                    Log.e("jalbeza", e.getMessage(), e);
                }
            }
        };
        thread.start();
        // getLooper blocks until the thread has created its looper, so the handler always has a
        // looper to post to.
        this.threadHandler = new Handler(thread.getLooper());
    }

    public void putParam(String key, Object object) {
        paramMapAtomicReference.get().put(key, object);
    }

    public Object getParam(String key) {
        return paramMapAtomicReference.get().get(key);
    }

    public int getDuration() {
        return this.mediaPlayerAtomicReference.get().getDuration();
    }

    /**
     * seekPercent is a fraction of the duration: with a duration of 200000 ms, 0.25 seeks to 50000
     * ms. A result of 0 or an unknown duration leaves the position unchanged.
     */
    public void seekTo(final double seekPercent) {
        Runnable r = new Runnable() {
            @Override
            public void run() {

                MediaPlayer mediaPlayer = mediaPlayerAtomicReference.get();
                if (mediaPlayer == null) {
                    return;
                }
                int duration = mediaPlayer.getDuration();

                int seekTime = (int) (duration * seekPercent);

                if (duration <= 0 || seekTime <= 0) {
                    return;
                }

                mediaPlayer.seekTo(seekTime);
            }
        };
        this.threadHandler.post(r);
    }


    /**
     * Starts the already loaded source again, for example after pause, seeking first to
     * startPlayTime when it is set; unlike playUrl it loads no new url.
     */
    public void play(final Context context) {
        this.appContext = context;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                MediaPlayer mediaPlayer = mediaPlayerAtomicReference.get();
                if (startPlayTime > 0) {
                    mediaPlayer.seekTo(startPlayTime);
                }

                startPlayer(mediaPlayer, context);
                playerStatus = STATUS_PLAYING;
                startTimer(context);
            }
        };
        this.threadHandler.post(r);
    }

    /**
     * Any current playback is stopped and the player reset first, whatever its state (an error or
     * a preparation too), because setDataSource only works in the idle state.
     */
    public void playUrl(final Context context, final String url) {
        this.audioUrl = url;
        this.appContext = context;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                MediaPlayer mediaPlayer = mediaPlayerAtomicReference.get();
                // Stopping first sets the status to idle, so the old progress loop exits at its
                // next tick instead of reading a reset player.
                if (isPlaying() || playerStatus == STATUS_PAUSED) {
                    stopTimer();
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepareAsync();
                    // onPrepared continues from here once preparation finishes, and starts the
                    // playback.
                    playerStatus = STATUS_PREPARE;
                    broadcastEvent("onAudioStart", null, null);

                } catch (Throwable e) {
                    // Failures from reset, setDataSource or prepareAsync reach listeners as
                    // onAudioError with the exception message.
                    Log.e("jalbeza", "url:" + url, e);
                    String errorMessage = e.getMessage();
                    broadcastEvent("onAudioError", "errorMessage", errorMessage);
                }
            }
        };
        this.threadHandler.post(r);
    }


    /**
     * Posts a progress loop that repeats every 500 ms while the status stays STATUS_PLAYING;
     * stopTimer ends it just by changing the status, and a new loop takes the place of a pending
     * one.
     */
    private synchronized void startTimer(final Context context) {
        this.timerStartTime = System.currentTimeMillis();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!isPlaying()) {
                    return;
                }
                MediaPlayer mediaPlayer = mediaPlayerAtomicReference.get();
                int currentPosition = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                if (duration <= 0) {
                    playerStatus = STATUS_IDLE;
                    return;
                }
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                int sleepTimer = sharedPreferences.getInt("sleep_timer", 0);
                // sleep_timer is in minutes and sleep_timer_start_time in epoch milliseconds: a
                // value of 15 pauses playback once 900000 ms have passed since the start time.
                if (sleepTimer > 0) {
                    long sleepTimerStartTime = sharedPreferences.getLong("sleep_timer_start_time", 0);
                    if ((System.currentTimeMillis() - sleepTimer * 1000 * 60) >= sleepTimerStartTime) {
                        pause();
                        return;
                    }
                }

                // Percent of the track played: 45000 ms of 180000 ms gives 25.
                long progress = (currentPosition * 100L) / duration;

                // Builds "m:s/m:s" with no zero padding and with hours dropped: a position of
                // 65000 ms and a duration of 185000 ms give "1:5/3:5".
                int minutes = (duration / 1000 / 60) % 60;
                int seconds = (duration / 1000) % 60;
                String data = (currentPosition / 1000 / 60) % 60 + ":" + (currentPosition / 1000) % 60 + "/" + minutes + ":" + seconds;

                long currentTimestamp = System.currentTimeMillis();
                long diffGap = currentTimestamp - timerStartTime;
                // The notification is updated at most once a second, while the progress broadcast
                // below goes out on every 500 ms tick.
                if (diffGap >= 1000) {
                    timerStartTime = currentTimestamp;
                    MediaNotificationManager.getInstance(false).updateProgress(appContext, (int) progress, data);
                }
                Intent intent = new Intent();
                intent.setAction("com.jalbeza.audio");
                intent.putExtra("status", "onAudioProgress");
                intent.putExtra("currentPosition", currentPosition);
                intent.putExtra("duration", duration);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

                // Verse repeat: once the position passes endPlayTime, playback jumps back to
                // startPlayTime and the loop goes on.
                if (currentPosition > endPlayTime && repeatMode == REPEAT_MODE_VERSE) {
                    mediaPlayer.seekTo(startPlayTime);
                    mediaPlayer.start();
                    playerStatus = STATUS_PLAYING;
                    threadHandler.postDelayed(this, 500);
                }
                else if (diffGap <= duration - startPlayTime) {
                    threadHandler.postDelayed(this, 500);
                } else {
                    playerStatus = STATUS_IDLE;
                }
            }
        };
        // Removing the previous loop leaves only one loop running when playback is started again.
        this.threadHandler.removeCallbacks(timerRunnable);
        timerRunnable = r;
        this.threadHandler.post(r);
    }

    /**
     * Ends the progress loop only indirectly: the loop exits at its next tick once the status is
     * no longer STATUS_PLAYING.
     */
    private void stopTimer() {
        playerStatus = STATUS_IDLE;
    }

    public boolean isPlaying() {
        return playerStatus == STATUS_PLAYING;
    }

    public boolean isPaused() {
        return playerStatus == STATUS_PAUSED;
    }

    public void pause() {
        this.threadHandler.post(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                MediaPlayer mediaPlayer = mediaPlayerAtomicReference.get();
                mediaPlayer.pause();
                playerStatus = STATUS_PAUSED;
                broadcastEvent("onAudioPause", null, null);
            }
        });
    }

    public void resetMediaPlayer() {
        this.threadHandler.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mediaPlayer = mediaPlayerAtomicReference.get();
                // Any exception from stop or reset is logged and not rethrown.
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                } catch (Throwable e) {
                    Log.e("jalbeza", "stop media player.", e);
                }
            }
        });
    }

    public void stop() {
        // The status change and the onAudioStop broadcast happen right away on the calling thread,
        // while the real stop and reset run later on the player thread.
        this.audioUrl = null;
        stopTimer();
        resetMediaPlayer();
        this.playerStatus = STATUS_IDLE;
        broadcastEvent("onAudioStop", null, null);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        stopTimer();
        MediaPlayer mediaPlayer = mediaPlayerAtomicReference.get();
        // Returning false makes MediaPlayer also call the completion listener, so the listener is
        // cleared first to keep onCompletion from running after an error.
        mediaPlayer.setOnCompletionListener(null);
        broadcastEvent("onAudioError", "errorMessage", "Error:what:" + what + " extra:" + extra + ", " + this.audioUrl);
        this.playerStatus = STATUS_IDLE;
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (startPlayTime > 0) {
            player.seekTo(startPlayTime);
        }
        broadcastEvent("onAudioStartPlay", null, null);
        // The status must be STATUS_PLAYING before startTimer, because the loop returns at once
        // when it is not.
        playerStatus = STATUS_PLAYING;
        startTimer(this.appContext);

        startPlayer(player, this.appContext);
    }

    private void startPlayer(MediaPlayer player, Context context) {
        // A partial wake lock keeps the CPU running while audio plays with the screen off. The
        // completion listener is registered at each start because onError clears it.
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnCompletionListener(this);
        player.start();

        //requires API level 23
        setAudioSpeed(context, player);
    }

    public void updateAudioSpeed(Context ctx) {
        setAudioSpeed(ctx, this.mediaPlayerAtomicReference.get());
    }

    /**
     * Reads a speed such as "1.5X" from preferences, strips the X and applies 1.5. PlaybackParams
     * needs API 23, so older devices keep normal speed, and a value that does not parse is logged
     * and the speed stays as it was.
     */
    private void setAudioSpeed(final Context context, final MediaPlayer player) {
        this.threadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                        String speedKey = sharedPreferences.getString("audio_speed_key", "1X");
                        String audioSpeed = speedKey.replaceAll("X", "");

                        float speed = Float.parseFloat(audioSpeed);
                        PlaybackParams params = player.getPlaybackParams();
                        params.setSpeed(speed);
                        player.setPlaybackParams(params);
                    } catch (Throwable e) {
                        Log.e("jalbeza", "set player params error.", e);
                    }
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopTimer();
        mp.stop();
        mp.reset();
        this.playerStatus = STATUS_IDLE;

        if (this.audioListener != null) {
            this.audioListener.onAudioCompletion();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        broadcastEvent("onBufferProgress", "percent", percent);
    }

    /**
     * Sends nothing until play or playUrl has stored a context. Integer values go out as int
     * extras and all other values as their toString; with a null key or a null value only the
     * status is sent.
     */
    void broadcastEvent(String status, String key, Object value) {
        if (this.appContext == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.jalbeza.audio");
        intent.putExtra("status", status);
        if (key != null && value != null) {
            if (value instanceof  Integer) {
                intent.putExtra(key, ((Integer) value).intValue());
            } else {
                intent.putExtra(key, value.toString());
            }
        }
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }
}
