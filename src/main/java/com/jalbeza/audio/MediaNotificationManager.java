/*
 * Builds and refreshes one ongoing media-control notification, with id 100, for audio or
 * text-to-speech playback. It also owns the MediaSession that routes hardware media buttons into
 * the player. The last title, book, chapter, play state, progress and duration are cached in
 * fields. Each partial update method changes only its own values and then rebuilds the whole
 * notification through buildNotification. startForeground needs a notification that an update
 * method has already built, and it then creates the MediaSession, whose key events go to
 * controlAudio.
 */
package com.jalbeza.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

public class MediaNotificationManager {
    /**
     * Process-wide single instance; getInstance creates it on first use and never replaces it.
     */
    private static MediaNotificationManager mediaNotificationManager;

    /**
     * Cached display state. Each update method sets only its own fields, but buildNotification
     * reads all of them, so values set by earlier calls carry into every later rebuild. progress
     * is drawn against a maximum of 100.
     */
    int progress;
    String title;
    boolean isPlay;
    /**
     * Last built notification. It is null until the first build and again after
     * destroyNotification, and while it is null startForeground does nothing.
     */
    private Notification audioNotification;
    String duration;
    int bookId, chapterId;
    MediaSession mediaSession;

    /**
     * Selects the TTS layout and the "speak_" broadcast prefix in place of the audio layout and
     * the "action_" prefix.
     */
    private boolean isTTS;

    /**
     * Every call overwrites isTTS on the shared instance, so the next rebuild uses the mode of the
     * latest caller. For example, getInstance(true) followed by updatePlayButton switches the
     * notification to the TTS layout.
     */
    public static MediaNotificationManager getInstance(boolean isTTS) {
        if (mediaNotificationManager == null) {
            mediaNotificationManager = new MediaNotificationManager();
        }
        MediaNotificationManager.mediaNotificationManager.isTTS = isTTS;
        return mediaNotificationManager;
    }

    /**
     * The headset hook toggles AudioPlayer between play and pause, reports the change with the
     * current bibleCode on the local "com.jalbeza.audio" broadcast, and redraws the button. Next
     * and previous go out as global broadcasts, and they always use the "action_" prefix, even in
     * TTS mode.
     */
    void controlAudio(Context context, KeyEvent keyEvent) {
        // Only the key-up of a button acts, so one press toggles or moves once rather than once
        // for the down event and again for the up event.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            Intent intent = new Intent();
            intent.setAction("com.jalbeza.audio");
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                intent.putExtra("status", "onAudioStop");
                // Passing true right after pausing makes buildNotification show the play button,
                // which marks the next action as resume.
                updatePlayButton(context, true);
            } else {
                audioPlayer.play(context);
                intent.putExtra("status", "onAudioStartPlay");
                updatePlayButton(context, false);
            }
            intent.putExtra("bibleCode", (String) audioPlayer.getParam("bibleCode"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent();
            // This is the same action string that the notification's next button uses in audio
            // mode, so both paths reach the same receiver.
            intent.setAction("action_next#" + context.getPackageName());
            context.sendBroadcast(intent);
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent();
            intent.setAction("action_previous#" + context.getPackageName());
            context.sendBroadcast(intent);
        }

    }

    /**
     * create a MediaSession and callback
     *
     * @param context
     */
    public void buildMediaSession(Context context) {
        // An existing session is released first, so at most one stays open, because
        // startForeground calls this on every foreground start.
        if (mediaSession != null) {
            mediaSession.release();
        }
        // The callback captures only the application context, so the Service or Activity passed in
        // is not referenced by the session.
        Context ctx = context.getApplicationContext();
        mediaSession = new MediaSession(context.getApplicationContext(), "jalbeza");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                    KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    controlAudio(ctx, event);
                }
                // After the key is handled, the default handling still runs and its result is
                // returned.
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Declares play, pause, stop and skip as supported actions so the system forwards them.
        // The initial state is stopped with an unknown position.
        long allActions =
                (PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS);
        PlaybackState normalPlaybackState = new PlaybackState.Builder()
                .setActions(allActions)
                .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0)
                .build();
        mediaSession.setPlaybackState(normalPlaybackState);
        // An inactive session receives no media-button events.
        mediaSession.setActive(true);

    }

    /**
     * release the MediaSession
     *
     * @param context
     */
    public void destroyMediaSession(Context context) {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    /**
     * cancel notification
     *
     * @param context
     */
    public void destroyNotification(Context context) {
        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id 100 as startForeground and buildNotification, so this removes the one
        // notification they post.
        mNM.cancel(100);
        audioNotification = null;
    }

    /**
     * start as foreground Service
     *
     * @param service
     */
    public void startForeground(Service service) {
        // Nothing happens until an update method has run buildNotification at least once.
        if (audioNotification != null) {
            // From API 34 the foreground service type must be passed when starting, and media
            // playback is the type used here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                service.startForeground(100, audioNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                service.startForeground(100, audioNotification);
            }

            //makes the remote control effective
            buildMediaSession(service);
        }
    }

    /**
     * update the title, book and chapter, does not update the playing button, duration and progress
     *
     * @param context
     * @param title
     * @param isPlay
     */
    public void updateNotification(Context context, String title, boolean isPlay, int bookId, int chapterId) {
        this.title = title;
        this.bookId = bookId;
        this.chapterId = chapterId;
        buildNotification(context);
    }

    /**
     * just update playing button
     *
     * @param context
     * @param isPlay
     */
    public void updatePlayButton(Context context, boolean isPlay) {
        this.isPlay = isPlay;
        buildNotification(context);
    }


    /**
     * just update duration and progress
     *
     * @param context
     * @param progress
     * @param duration
     */
    public void updateProgress(Context context, int progress, String duration) {
        this.progress = progress;
        this.duration = duration;
        buildNotification(context);
    }

    /**
     * Rebuilds the entire notification from the cached fields on every call and posts it under id
     * 100, replacing the previous one.
     */
    private void buildNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "playing_notification");

        int layoutId = R.layout.media_notification;
        // Each button sends prefix + verb + "#" + package name. For example, next is
        // "action_next#" plus the package in audio mode and "speak_next#" plus the package in TTS
        // mode.
        String action = "action_";
        if (isTTS) {
            layoutId = R.layout.media_tts_notification;
            action = "speak_";
        }
        final RemoteViews normalView = new RemoteViews(context.getPackageName(), layoutId);


        Intent notifyIntent = new Intent(context, MainNewActivity.class);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyIntent.putExtra("book_id", bookId);
        notifyIntent.putExtra("chapter_id", chapterId);

        // Tapping the notification body opens MainNewActivity at the cached book and chapter.
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance, and FLAG_UPDATE_CURRENT puts the
        // new extras into the pending intent on each rebuild.
        PendingIntent mainFront = PendingIntent.getActivity(context, 5, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        normalView.setOnClickPendingIntent(R.id.notice, mainFront);

        Intent prevIntent = new Intent();
        prevIntent.setAction(action + "previous#" + context.getPackageName());
        PendingIntent prevPendingIntent = PendingIntent
                .getBroadcast(context, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        normalView.setOnClickPendingIntent(R.id.widget_prev, prevPendingIntent);

        normalView.setImageViewResource(R.id.widget_play, R.drawable.widget_play);
        Intent playIntent = new Intent();
        playIntent.setAction(action + "play#" + context.getPackageName());
        PendingIntent playPendingIntent = PendingIntent
                .getBroadcast(context, 6, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Play and pause share one intent because only one of the two buttons is visible at a
        // time.
        normalView.setOnClickPendingIntent(R.id.widget_play, playPendingIntent);
        normalView.setOnClickPendingIntent(R.id.widget_pause, playPendingIntent);
        normalView.setTextViewText(R.id.widget_title, title);
        // When isPlay is true, play is shown and pause is hidden. controlAudio passes true just
        // after pausing, so the visible button is always the next action.
        if (isPlay) {//pause button display by default
            normalView.setViewVisibility(R.id.widget_pause, View.GONE);
            normalView.setViewVisibility(R.id.widget_play, View.VISIBLE);
        } else {
            normalView.setViewVisibility(R.id.widget_pause, View.VISIBLE);
            normalView.setViewVisibility(R.id.widget_play, View.GONE);
        }


        Intent nextIntent = new Intent();
        nextIntent.setAction(action + "next#" + context.getPackageName());
        PendingIntent nextPendingIntent = PendingIntent
                .getBroadcast(context, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        normalView.setOnClickPendingIntent(R.id.widget_next, nextPendingIntent);


        Intent closeIntent = new Intent();
        closeIntent.setAction(action + "close#" + context.getPackageName());
        PendingIntent closePendingIntent = PendingIntent
                .getBroadcast(context, 4, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        normalView.setOnClickPendingIntent(R.id.widget_close, closePendingIntent);

        // Only the audio layout gets the duration text and the progress bar; the TTS layout gets
        // neither.
        if (!isTTS) {
            normalView.setTextViewText(R.id.widget_duration, duration);
            normalView.setProgressBar(R.id.widget_progressBar, 100, progress, false);
        }


        builder.setSmallIcon(R.mipmap.ic_launcher);
        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. setChannelId replaces the "playing_notification" id
        // given to the builder with channel "1".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("1"
                    , "BibleChannel", NotificationManager.IMPORTANCE_DEFAULT);
            //no sound
            channel.setSound(null, null);
            //no vibration
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            mNM.createNotificationChannel(channel);
            builder.setChannelId("1");
        }

        //no sound and no effect
        audioNotification = builder.setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setSound(null)
                .setVibrate(new long[]{0})//vibration off
                .build();

        // The custom RemoteViews are assigned directly onto the built Notification for both the
        // collapsed and the expanded view, so one layout serves both.
        audioNotification.contentView = normalView;
        audioNotification.bigContentView = normalView;
        audioNotification.flags |= Notification.FLAG_ONGOING_EVENT;//ongoing, can't be swiped away
        audioNotification.icon = R.mipmap.ic_launcher;


        // Reposting under the same id updates the visible notification in place.
        mNM.notify(100, audioNotification);

    }
}
