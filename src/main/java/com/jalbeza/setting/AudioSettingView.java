/*
 * Builds the audio toolbar from a layout and wires the five children of its radio group by index:
 * 0 speed, 1 repeat, 2 hide, 3 verse picker, 4 sleep timer. Choices are stored in the "BIBLE"
 * shared preferences and applied to the AudioPlayer singleton. The verse picker instead sends a
 * local broadcast. The sleep timer keeps its minutes and start time in preferences, so
 * initSleepTimer can restore it when the view is built again. A Runnable posted on this view
 * reposts itself every second until the time runs out, then pauses playback.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioSettingView extends LinearLayout {
    private Activity mainActivity;
    /**
     * Set true when a tick is scheduled and false when the countdown expires; only the restore
     * path in initSleepTimer reads it, so that it does not start a second loop.
     */
    private AtomicBoolean isTimerRunning = new AtomicBoolean(false);

    /**
     * Matches the timer_array titles by position: 0 cancels, values above zero are minutes to
     * count down, and negative values start no countdown; when restoring, the negated value is
     * used as the title index, so -2 shows title 2.
     */
    static final Integer[] sleepArray = {0, -1, -2, 5, 10, 15, 30, 60};

    /**
     * Read when child 3 is clicked, so the owner must set it first; with 0 the popup grid has no
     * rows.
     */
    public int maxVerseId;

    /**
     * The chosen label itself, such as "1.25X", is what gets stored under audio_speed_key; index
     * 1, "1X", is the default.
     */
    public static final String[] audioSpeedArray = {"0.75X", "1X", "1.25X", "1.5X", "1.75X", "2X"};

    public AudioSettingView(Activity activity, View containerAudioView, AttributeSet attrs) {
        super(activity, attrs);
        mainActivity = activity;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View mainView = inflater.inflate(R.layout.audio_toolbar, this, true);
        RadioGroup radioGroup = mainView.findViewById(R.id.audio_setting_radio_group);

        initAudioSpeed(activity, radioGroup);
        initRepeatMode(activity, radioGroup);
        initHide(activity, radioGroup, containerAudioView);
        ((RadioButton) radioGroup.getChildAt(3)).setOnClickListener(v -> buildVerseView(v, maxVerseId));
        initSleepTimer(activity, radioGroup);
    }

    private void adjustMenuItem(ActionMenuView actionMenuView) {
        int width = Util.getScreenWidth(getContext());
        int toolbarIconWidth = (int) Util.convertDp2Px(getContext(), 56);

        TypedValue typedValue = new TypedValue();
        if (getContext().getTheme().resolveAttribute(com.jalbeza.util.R.attr.actionBarSize, typedValue, true)) {
            toolbarIconWidth = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        int numV = width / toolbarIconWidth;

        for (int i = numV - 1; i < actionMenuView.getMenu().size(); i++) {
            actionMenuView.getMenu().getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }


    /**
     * Hides the audio container and shows the floating audio button again, so the panel can be
     * reopened.
     */
    private void initHide(Context context, RadioGroup radioGroup, View containerAudioView) {
        ((RadioButton) radioGroup.getChildAt(2)).setOnClickListener(view -> {
            containerAudioView.setVisibility(View.GONE);
            viewHide(context);
        });
    }

    private void initRepeatMode(Context context, RadioGroup radioGroup) {
        RadioButton repeatButton = (RadioButton) radioGroup.getChildAt(1);

        // The first icon only shows the stored flag, with the same key and default that the click
        // handler uses.
        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
        boolean isRepeat = sharedPreferences.getBoolean("audio_repeat", false);
        if (isRepeat) {
            repeatButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.repeat_1, null), null, null);
        } else {
            repeatButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.repeat, null), null, null);
        }

        // Each click reads the stored flag again, flips it, and then updates the icon, the
        // player's repeatMode and the preference together so the three stay in agreement.
        repeatButton.setOnClickListener(view -> {
            SharedPreferences preferences = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
            boolean isRepeatNow = preferences.getBoolean("audio_repeat", false);
            SharedPreferences.Editor editor = preferences.edit();
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            if (isRepeatNow) {
                repeatButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.repeat), null, null);
                audioPlayer.repeatMode = AudioPlayer.REPEAT_MODE_DEFAULT;
                editor.putBoolean("audio_repeat", false);
            } else {
                repeatButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.repeat_1), null, null);
                audioPlayer.repeatMode = AudioPlayer.REPEAT_MODE_CHAPTER;
                editor.putBoolean("audio_repeat", true);
            }
            editor.apply();
        });
    }



    /**
     * Shows a popup grid of numbered verse buttons, four per row, above the anchor. Picking a
     * button dismisses the popup and broadcasts the chosen verse.
     */
    void buildVerseView(View anchorView, int totalVerses) {
        // Get the context of the anchor view
        Context context = anchorView.getContext();

        // Create a TableLayout to hold the grid
        TableLayout tableLayout = new TableLayout(context);
        // Despite its name, this is the button width of 65dp; the height is 60% of it, so at
        // density 3 a button is 195 px by 117 px.
        int padding = (int) Util.convertDp2Px(context, 65);
        final PopupWindow popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Calculate the number of rows needed
        int columnCount = 4;
        // Ceiling division: 10 verses gives 10 % 4 = 2, so 2 + 1 = 3 rows, and the last row holds
        // only 9 and 10.
        int rowCount = totalVerses % columnCount == 0 ? totalVerses / columnCount : totalVerses / columnCount + 1;

        // Add rows and columns to the TableLayout
        for (int i = 0; i < rowCount; i++) {
            TableRow tableRow = new TableRow(context);
            tableRow.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));

            for (int j = 0; j < columnCount; j++) {
                // Verse numbers start at 1 and run row by row; any slot past totalVerses is
                // skipped, so the last row can be short.
                int verseId = i * columnCount + j + 1;
                if (verseId <= totalVerses) {
                    final Button button = new Button(context);

                    // Calculate the height to maintain the aspect ratio
                    int height = (int) (padding * 0.6);

                    button.setLayoutParams(new TableRow.LayoutParams(
                            padding,
                            height
                    ));
                    button.setText("" + verseId);
                    button.setPadding(10, 10, 10, 10);
                    tableRow.addView(button);

                    // Set click listener for each button
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            // Get the bible code from SharedPreferences
                            String bibleCode = getContext().getSharedPreferences("BIBLE", Activity.MODE_PRIVATE).getString("first_bible_code", null);

                            // Create an intent and send a local broadcast
                            Intent intent = new Intent();
                            // The action and the status extra name the request; verseId is the
                            // 1-based number from the grid.
                            intent.setAction("com.jalbeza.audio");
                            intent.putExtra("status", "onScrollToVerse");
                            intent.putExtra("bibleCode", bibleCode);
                            intent.putExtra("verseId", verseId);

                            // Send the broadcast
                            LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
                        }
                    });
                }
            }
            tableLayout.addView(tableRow);
        }

        popupWindow.setContentView(tableLayout);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.holo_green_light)));
        // A focusable popup that also takes outside touches is dismissed by a tap outside it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // Get the anchor view's location on the screen
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        // Measure the popup content view
        tableLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = tableLayout.getMeasuredWidth();
        int popupHeight = tableLayout.getMeasuredHeight();

        // Calculate the x and y coordinates for the popup
        int x = location[0] + anchorView.getWidth() / 2 - popupWidth / 2;
        int y = location[1] - popupHeight;

        // Apply animation
        popupWindow.setAnimationStyle(R.style.AnimationPreview);
        // Show the PopupWindow
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
    }


    /**
     * Does nothing unless the context is an Activity, because the floating button is looked up
     * through it.
     */
    void viewHide(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View view = activity.findViewById(R.id.fab_audio_view);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void initAudioSpeed(Context context, RadioGroup radioGroup) {
        final ListPopupWindow speedPopup = new ListPopupWindow(context);

        List audioSpeedAsList = Arrays.asList(audioSpeedArray);

        RadioButton speedButton = (RadioButton) radioGroup.getChildAt(0);

        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_checked, audioSpeedArray);
        speedPopup.setAdapter(adapter);
        speedPopup.setHeight(ListPopupWindow.WRAP_CONTENT);
        speedPopup.setWidth(Util.dip2px(context, 130));
        speedPopup.setAnchorView(speedButton);
        speedPopup.setModal(true);

        speedPopup.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Only the label is saved; the player gets the change at once only if it is
                // playing.
                editor.putString("audio_speed_key", audioSpeedArray[position]);
                editor.apply();

                ListView listView = speedPopup.getListView();
                if (listView != null) {
                    listView.setItemChecked(position, true);
                }

                speedPopup.dismiss();
                updateAudioSpeed(context);
            }
        });

        speedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list only exists after show(), so the current speed can only be checked
                // after this call.
                speedPopup.show();

                ListView listView = speedPopup.getListView();
                if (listView != null) {
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
                    String currentSpeed = sharedPreferences.getString("audio_speed_key", "1X");

                    // A stored label not in the array gives -1, so the check falls back to index
                    // 1, "1X".
                    int indexOfCurrentSpeed = audioSpeedAsList.indexOf(currentSpeed);
                    if (indexOfCurrentSpeed >= 0 && indexOfCurrentSpeed < audioSpeedArray.length) {
                        listView.setItemChecked(indexOfCurrentSpeed, true);
                    } else {
                        listView.setItemChecked(1, true);
                    }
                }
            }
        });
    }

    void updateAudioSpeed(Context context) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        if (audioPlayer.isPlaying()) {
            audioPlayer.updateAudioSpeed(context);
        }
    }

    void initSleepTimer(Context context, RadioGroup radioGroup) {
        String[] sleepArrayTitle = context.getResources().getStringArray(R.array.timer_array);
        RadioButton sleepButton = (RadioButton) radioGroup.getChildAt(4);
        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);

        final ListPopupWindow sleepPopup = new ListPopupWindow(context);
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, sleepArrayTitle);
        sleepPopup.setAdapter(adapter);
        sleepPopup.setHeight(ListPopupWindow.WRAP_CONTENT);
        sleepPopup.setAnchorView(sleepButton);
        sleepPopup.setModal(true);
        sleepPopup.setWidth(Util.dip2px(context, 130));

        sleepPopup.setOnItemClickListener((adapterView, view, position, l) -> {
            sleepPopup.dismiss();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Position 0 cancels; positions 1 and 2 store a negative code with no start time, so
            // there is no countdown; later positions store minutes and a start time and start the
            // ticks.
            if (position == 0) {
                // cancel sleep timer
                sleepButton.setText(R.string.timer);
                editor.remove("sleep_timer");
                editor.remove("sleep_timer_start_time");
            } else if (position > 0 && position <= 2) {
                editor.putInt("sleep_timer", sleepArray[position]);
                editor.remove("sleep_timer_start_time");
                sleepButton.setText(sleepArrayTitle[position]);
            } else {
                // For example, a value of 10 stores 10 and shows 600 seconds as "10:00" at once,
                // before the first tick a second later.
                int sleep_timer = sleepArray[position];
                editor.putInt("sleep_timer", sleep_timer);
                editor.putLong("sleep_timer_start_time", System.currentTimeMillis());
                updateTimerLabel(context, sleep_timer * 60);
                startTimer(context);
            }
            editor.apply();
        });

        // Restores the label and the countdown from preferences when the view is built again.
        int sleep_timer = sharedPreferences.getInt("sleep_timer", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sleep_timer == 0) {
            sleepButton.setText(R.string.timer);
            editor.remove("sleep_timer_start_time");
        } else if (sleep_timer < 0) {
            sleepButton.setText(sleepArrayTitle[sleep_timer * -1]);
            editor.remove("sleep_timer_start_time");
        } else {
            int numberOfSeconds = sleep_timer * 60;
            long sleepTimerStartAt = sharedPreferences.getLong("sleep_timer_start_time", 0);
            if (sleepTimerStartAt > 0) {
                long ts = System.currentTimeMillis();
                // A 15-minute timer ends 900,000 ms after its start; once that has passed, the
                // timer is reset to none.
                if (ts >= (sleepTimerStartAt + (numberOfSeconds * 1000L))) {
                    sleepButton.setText(R.string.timer);
                    editor.remove("sleep_timer_start_time");
                    editor.putInt("sleep_timer", 0);
                } else {
                    if (!this.isTimerRunning.get()) {
                        startTimer(context);
                    }
                }
                // remaining time in seconds
                updateTimerLabel(context, (int) ((sleepTimerStartAt + numberOfSeconds * 1000L - ts) / 1000L));
            } else {
                // A positive minute count with no start time can't be timed, so it is cleared to
                // 0.
                editor.putInt("sleep_timer", 0);
            }
        }
        editor.apply();

        sleepButton.setOnClickListener(v -> sleepPopup.show());
    }


    /**
     * Runs when the countdown ends: it pauses the audio player if it is playing, and when the
     * HAS_TTS config is set it sends "stop" to SpeakPlayService while that is speaking.
     */
    void sleepTimerFinished() {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        if (Util.getBoolConfigValue("HAS_TTS")) {
            if (SpeakPlayService.isSpeaking) {
                Intent sptIntent = new Intent(mainActivity, SpeakPlayService.class);
                sptIntent.setAction("stop");
                mainActivity.startService(sptIntent);
            }
        }
    }

    /**
     * The first tick runs one second after the call. Each tick reads preferences again, so once
     * the start time is removed no tick is posted after it.
     */
    void startTimer(Context context) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
                long sleepTimerStartAt = sharedPreferences.getLong("sleep_timer_start_time", 0);
                if (sleepTimerStartAt > 0) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    long ts = System.currentTimeMillis();
                    // Int arithmetic: 60 minutes is 3,600,000 ms, well within int range.
                    int durationMillis = sharedPreferences.getInt("sleep_timer", 0) * 60 * 1000;
                    if (durationMillis > (ts - sleepTimerStartAt)) {
                        postDelayed(this, 1000);
                        isTimerRunning.set(true);
                        // Whole seconds left, rounded down: 599,400 ms left shows 599, that is
                        // "09:59".
                        updateTimerLabel(context, (int) ((durationMillis - (ts - sleepTimerStartAt)) / 1000));
                    } else {
                        // Both keys are removed on expiry, so a later restore sees no timer.
                        editor.remove("sleep_timer");
                        editor.remove("sleep_timer_start_time");

                        isTimerRunning.set(false);
                        sleepTimerFinished();
                        updateTimerLabel(context, 0);
                    }
                    editor.apply();
                }
            }
        };
        isTimerRunning.set(true);
        postDelayed(r, 1000);
    }

    /**
     * Formats seconds as mm:ss, or hh:mm:ss from one hour up: 3725 gives hour 1, minute (3725 -
     * 3600) / 60 = 2, second 5, so "01:02:05". The label is written to the button found through
     * the Activity, on the UI thread, so ticks from a posted Runnable can update it.
     */
    private void updateTimerLabel(Context context, int aSecond) {
        String timerString;
        if (aSecond <= 0) {
            timerString = getResources().getString(R.string.timer);
        } else {
            int hour = aSecond / (60 * 60);
            int minute = (aSecond - hour * 60 * 60) / 60;
            int second = aSecond % 60;
            DecimalFormat mFormat = new DecimalFormat("00");
            if (hour > 0) {
                timerString = mFormat.format(hour) + ":" + mFormat.format(minute) + ":" + mFormat.format(second);
            } else {
                timerString = mFormat.format(minute) + ":" + mFormat.format(second);
            }
        }

        Activity activity = Util.getActivityFromContext(context);
        if (activity != null) {
            RadioGroup radioGroup = activity.findViewById(R.id.audio_setting_radio_group);
            if (radioGroup != null) {
                if (radioGroup.getChildCount() >= 5) {
                    final RadioButton timerButton = (RadioButton) radioGroup.getChildAt(4);
                    final String labelText = timerString;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerButton.setText(labelText);
                        }
                    });
                }
            }
        }
    }

}
