/*
 * Builds the audio settings screen from the "BIBLE" preferences. onCreate looks for a
 * TTSSettingFragment class by name: if it exists, that fragment fills the container, otherwise the
 * speed, pitch and real-audio controls are built here. On both paths buildVoice then lists the
 * text-to-speech voices for English and for the languages of the chosen Bibles. VoiceAdapter marks
 * the saved voice, and a tap saves the new one through saveVoice and plays a preview. Each control
 * writes its change to the preferences as soon as it happens.
 */
package com.jalbeza.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VoiceSettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_setting);
		setSupportActionBar(findViewById(R.id.toolBar));

		setTitle(R.string.audio_setting);
        Class ttsFragmentClass = null;
        try {
            // The class is probed by name, so a ClassNotFoundException simply selects the built-in
            // controls below.
            ttsFragmentClass = Class.forName("com.jalbeza.setting.TTSSettingFragment");
        } catch (ClassNotFoundException e) {

        }
        LinearLayout layout = findViewById(R.id.ttsContainerLayout);
        if (ttsFragmentClass == null) {
            buildSpeed(this, layout);
            buildRealAudio();
        } else {
            // The container is cleared before the fragment goes in. The tag lookup stops a second
            // copy being added when the activity is recreated and the fragment manager has already
            // restored the first.
            layout.removeAllViews();
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment ttsFragment = fragmentManager.findFragmentByTag("TTSSettingFragmentTag");
            if (ttsFragment == null) {
                ttsFragment = (Fragment) Util.createNewObject("com.jalbeza.setting.TTSSettingFragment");
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.ttsContainerLayout, ttsFragment,"TTSSettingFragmentTag");
                transaction.commit();
            }
        }

		// Runs on both paths; if the voice list view is not found, buildVoice leaves the screen as
		// it is.
		buildVoice();
	}

	void buildVoice() {
		SharedPreferences pref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		String savedVoiceName = pref.getString("tts_voice", null);

		String bibleCode1 = pref.getString("first_bible_code", null);
        String bibleCode2 = pref.getString("second_bible_code", null);

		// getLocale is called on the lookup result directly, so first_bible_code must name an
		// entry in AudioLink.bibleMap.
		String locale1 = AudioLink.bibleMap.get(bibleCode1).getLocale();

		// English is always asked for; each Bible's locale adds only its language part, and only
		// once. For "vi-VN" then "en-US" the list ends as en, vi.
		List<String> languages = new ArrayList<String>();
		languages.add("en");
		if(locale1 != null) {
		    String[] splits = locale1.split("-");
		    if(languages.indexOf(splits[0]) < 0) {
                languages.add(splits[0]);
            }
        }

		// The second Bible is optional; with no second_bible_code only English and the first
		// language are requested.
		if(bibleCode2 != null) {
            String locale2 = AudioLink.bibleMap.get(bibleCode2).getLocale();
            if(locale2 != null) {
                String[] splits = locale2.split("-");
                if(languages.indexOf(splits[0]) < 0) {
                    languages.add(splits[0]);
                }
            }
        }


		List<Voice> voices = SpeakPlayService.getVoiceList(this, languages);
		ListView listView = findViewById(R.id.voice_list);

		// No adapter is set when no voice matches or the list view is absent, so the list then
		// stays empty.
		if(voices != null && voices.size() > 0 && listView != null) {
			VoiceAdapter adapter = new VoiceAdapter(this, voices, savedVoiceName);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Shows one row per voice with a radio button, checked on the row whose name equals
	 * savedVoiceName, ignoring case. The choice lives only in savedVoiceName, so each bind
	 * recomputes every radio from it.
	 */
	public class VoiceAdapter extends BaseAdapter {

		List<Voice> voiceList;
		Context context;
		String savedVoiceName;

		public VoiceAdapter(Context ctx, List<Voice> voices, String savedName) {
			voiceList = voices;
			context = ctx;
			// The preference holds several fields joined by "$" (see saveVoice); only the first,
			// the voice name, is kept for matching. With no saved voice the field stays null and
			// no row is checked.
			String [] splits = savedName == null ? null : savedName.split("\\$");
			if(splits != null && splits.length > 0 ) {
				savedVoiceName = splits[0];
			}

		}

		@Override
		public int getCount() {
			return voiceList.size();
		}

		@Override
		public Object getItem(int position) {
			return voiceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both listeners are replaced on every bind to capture this
			// row's position.
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.list_voice_item, null);
			}

			Voice voice = voiceList.get(position);
			TextView tvName = convertView.findViewById(R.id.tv_voice_name);
			tvName.setText(voice.getName());
			final RadioButton radioButton = convertView.findViewById(R.id.radio_voice);

			//check the saved name
			if(voice.getName().equalsIgnoreCase(savedVoiceName)) {
				radioButton.setChecked(true);
			} else {
				radioButton.setChecked(false);
			}

			// A click on the radio or on the row takes the same steps: remember the name, save the
			// voice, redraw the list so the old choice is unchecked, then speak a preview.
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					Voice selectedVoice = voiceList.get(position);
					savedVoiceName = selectedVoice.getName();

					saveVoice(context, selectedVoice);

					notifyDataSetChanged();
					//play preview
					SpeakPlayService.testSpeak(context, selectedVoice);

				}
			});


			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					//check on radion
					radioButton.setChecked(true);

					Voice selectedVoice = voiceList.get(position);
					savedVoiceName = selectedVoice.getName();

					saveVoice(context, selectedVoice);
					notifyDataSetChanged();
					//play preview
					SpeakPlayService.testSpeak(context, selectedVoice);


				}
			});

			return convertView;
		}


	}

	/**
	 * Writes name$locale$quality$latency$features$network, with features comma-joined and network
	 * 1 when the voice needs a connection, else 0. A voice with no feature set still gets an empty
	 * features field, so the string always has six fields.
	 */
	void saveVoice(Context ctx, Voice voice) {
		SharedPreferences pref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		Set<String> features = voice.getFeatures();
		String fStr = features == null ? "" : TextUtils.join(",", features.toArray());
		int network = voice.isNetworkConnectionRequired() ? 1 : 0;

		String savedName = voice.getName() + "$" + voice.getLocale() + "$" + voice.getQuality() + "$" + voice.getLatency()
				+ "$" + fStr
				+ "$" + network;

		editor.putString("tts_voice", savedName);
		editor.apply();

	}


	/**
	 * Static, so a caller can build both bars into any parent holding the sb_tts_speed,
	 * tv_tts_speed, sb_tts_pitch and tv_tts_pitch views.
	 */
	public static void buildSpeed(final Context context, View parent) {

		SharedPreferences sharedPref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		int speed = sharedPref.getInt("tts_speed", 0);
		int pitch = sharedPref.getInt("tts_pitch", 0);

		// A stored 0, whether never written or set by dragging to 0, is shown as 50; the same
		// holds for pitch below.
		if(speed == 0) {
			speed = 50;
		}

		SeekBar seekBar = parent.findViewById(R.id.sb_tts_speed);
		// Progress is set before the listener is attached, so the default is displayed but not
		// saved.
		seekBar.setProgress(speed);
		final TextView textView = parent.findViewById(R.id.tv_tts_speed);
		textView.setText("" + speed);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Saves the raw progress under tts_speed on every change and shows it beside the bar.
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				int val = bar.getProgress();
				SharedPreferences sharedPref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt("tts_speed", val);
				editor.apply();
				textView.setText("" + val);
			}
		});


		if(pitch == 0) {
			pitch = 50;
		}
		seekBar = parent.findViewById(R.id.sb_tts_pitch);
		seekBar.setProgress(pitch);
		final TextView pitchTextView = parent.findViewById(R.id.tv_tts_pitch);
		pitchTextView.setText("" + pitch);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

				int val = bar.getProgress();
				SharedPreferences sharedPref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt("tts_pitch", val);
				editor.apply();

				pitchTextView.setText("" + val);
			}
		});
	}

	void buildRealAudio() {
		SharedPreferences pref = getApplicationContext().getSharedPreferences("BIBLE", 0);

        // These flags come from app configuration, not from the preferences; the choice between
        // real audio and speech is offered only when both are available.
        boolean hasAudio = Util.getBoolConfigValue("HAS_AUDIO");
        boolean hasTts = Util.getBoolConfigValue("HAS_TTS");
        boolean hasDrama = Util.getBoolConfigValue("DRAMA_OR_NOT");

        View audioTypeLayout = findViewById(R.id.audioTypeLayout);
        if (hasAudio && hasTts) {
            audioTypeLayout.setVisibility(View.VISIBLE);
            final RadioButton radioReal = findViewById(R.id.audioTypeReal);
            final RadioButton radioTTS = findViewById(R.id.audioTypeTTS);

            // An unset audio_type counts as real audio.
            int audioType = pref.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
            if (audioType == BibleConfig.AUDIO_TYPE_REAL) {
                radioReal.setChecked(true);
            } else {
                radioTTS.setChecked(true);
            }

			RadioGroup rdg = findViewById(R.id.audioTypeGroup);
			rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Any checked id other than audioTypeReal is stored as TTS.
					int audioType = checkedId == R.id.audioTypeReal ? BibleConfig.AUDIO_TYPE_REAL : BibleConfig.AUDIO_TYPE_TTS;
					//update
					SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("BIBLE", 0).edit();
					editor.putInt("audio_type", audioType);
					editor.apply();
				}
			});
        } else {
            audioTypeLayout.setVisibility(View.GONE);
        }


        View realAudioLayout = findViewById(R.id.realAudioLayout);
        if (hasDrama) {
            realAudioLayout.setVisibility(View.VISIBLE);
            final RadioButton drama = findViewById(R.id.realAudioDramaRadio);
            final RadioButton nonDrama = findViewById(R.id.realAudioNonDramaRadio);

            // With no stored real_audio value, the drama recording is selected.
            int realAudio = pref.getInt("real_audio", BibleConfig.REAL_AUDIO_DRAMA);
            if (realAudio == BibleConfig.REAL_AUDIO_DRAMA) {
                drama.setChecked(true);
            } else {
                nonDrama.setChecked(true);
            }

            RadioGroup rdg = findViewById(R.id.realAudioGroup);
            rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Only realAudioNonDramaRadio stores non-drama; any other id stores drama.
                    int realAudio = checkedId == R.id.realAudioNonDramaRadio ? BibleConfig.REAL_AUDIO_NONDRAMA : BibleConfig.REAL_AUDIO_DRAMA;
                    //update
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("BIBLE", 0).edit();
                    editor.putInt("real_audio", realAudio);
                    editor.apply();
                }
            });
        } else {
            realAudioLayout.setVisibility(View.GONE);
        }
	}

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the back item is handled here; any other item goes to the base class.
        if (id == R.id.back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
