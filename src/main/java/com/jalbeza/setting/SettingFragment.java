/*
 * Lets the user choose which of two Bible texts to show, a local one and a second one, while
 * keeping at least one on. initVersion fills the two checkboxes from the "show_local" and
 * "show_english" flags in the "BIBLE" preferences and saves each allowed toggle. onPause then
 * turns those flags into the first_bible_code and second_bible_code values.
 */
package com.jalbeza.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalbeza.audio.AudioUtil;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

public class SettingFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated without a parent; initVersion needs this view to find its checkboxes, and
		// getActivity() serves as the preferences context.
		View view = inflater.inflate(R.layout.vietcath_setting_layout, null);
		initVersion(getActivity(), view);
		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPref = getActivity().getSharedPreferences("BIBLE", 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		boolean showLocal = sharedPref.getBoolean("show_local", true);
		boolean showEnglish = sharedPref.getBoolean("show_english", true);

        // Both on puts VIETCATH first and NAB second; one on makes that code first and removes the
        // second. Both off matches no branch and leaves the codes as they were, a state the
        // checkbox listeners refuse to store.
        if (showLocal && showEnglish) {
            editor.putString("first_bible_code", "VIETCATH");
            editor.putString("second_bible_code", "NAB");
        } else if (showLocal && !showEnglish) {
            editor.putString("first_bible_code", "VIETCATH");
            editor.remove("second_bible_code");
        } else if (showEnglish && !showLocal) {
            editor.putString("first_bible_code", "NAB");
            editor.remove("second_bible_code");
        }
        editor.apply();
	}
	
	void initVersion(final Context context, View view) {
		final SharedPreferences pref = context.getSharedPreferences("BIBLE", 0);
		boolean showLocal = pref.getBoolean("show_local", true);
		boolean showEnglish = pref.getBoolean("show_english", true);
		
		CheckBox cbxLocal = view.findViewById(R.id.bible_local);
		CheckBox cbxEnglish = view.findViewById(R.id.bible_english);
		
		
		cbxLocal.setText("Show Vi\u1ec7t Nam");
		// The boxes are set before the listeners are attached, so loading the stored state writes
		// nothing back.
		cbxLocal.setChecked(showLocal);
		cbxEnglish.setChecked(showEnglish);

		// Calls AudioUtil.getSecondLabel(Context) by reflection; when the result is null, the
		// second box keeps the text from the layout.
		Object title = Util.invokeStaticMethod("getSecondLabel", AudioUtil.class, new Class[]{Context.class}, new Object[] {context});
		if(title != null) {
			cbxEnglish.setText("Show " + title);
		}
		
		cbxLocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				SharedPreferences pref = context.getSharedPreferences("BIBLE", 0);
				boolean showEnglish = pref.getBoolean("show_english", true);
				// Unchecking is refused only while the other language is already off. The stored
				// flag then stays true, and so does the box.
				if(!(checked || showEnglish)) {
					Toast.makeText(context, "You can't disable both languages", Toast.LENGTH_SHORT).show();
					button.setChecked(true);
				} else {
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("show_local", checked);
					editor.apply();
				}
			}
		});
		
		cbxEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				SharedPreferences pref = context.getSharedPreferences("BIBLE", 0);
				boolean showLocal = pref.getBoolean("show_local", true);
				if(!(checked || showLocal)) {
					Toast.makeText(context, "You can't disable both languages", Toast.LENGTH_SHORT).show();
					// setChecked(true) fires this listener again with checked true, which takes
					// the else branch and stores true, so both the box and show_english end up on.
					button.setChecked(true);
				} else {
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("show_english", checked);
					editor.apply();
				}
				
			}
		});
		
	}
}
