/*
 * Builds a settings screen whose controls read their first state from the "BIBLE" shared
 * preferences and write each change straight back: a theme colour spinner, a font size bar with
 * live sample text, a background radio group and a toolbar scroll checkbox. onCreate sets the
 * layout and toolbar first, because every init method looks up views in that layout. Each init
 * method sets a control's stored value before it attaches the listener, so opening the screen
 * writes nothing. The two static methods translate between spinner positions and colour keys, and
 * the selector relies on them being inverses.
 */
package com.jalbeza.setting;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;


import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;

import java.util.ArrayList;
import java.util.List;

public class FontColorSettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.font_color_setting);
		setSupportActionBar(findViewById(R.id.toolBar));
		initBackground();
		initFont();
		initToolbarScroll();
        initThemeColorSelector();
	}

    private void initThemeColorSelector() {
        final Spinner spinner = findViewById(R.id.themeColor);
        List<AppSpinnerAdapter.ThemeItem> items = new ArrayList<AppSpinnerAdapter.ThemeItem>();
        String names [] = getResources().getStringArray(R.array.theme_colors2);
        // names and colorRes are paired by index, so colorRes needs at least as many entries as
        // names, or the loop throws ArrayIndexOutOfBoundsException.
        int colorRes [] = colorMap.getColorResources();
        for (int i=0; i<names.length; i++) {
            // Only the first entry gets a black label and the other icon; every later entry shares
            // the light text colour and the plain icon.
            int fontColorRes = (i==0) ? R.color.md_black_1000 : R.color.text_primary_light;
            int iconRes = (i==0) ? R.drawable.ic_color_lens_red : R.drawable.ic_color_lens;

            items.add(new AppSpinnerAdapter.ThemeItem(names[i], getApplicationContext().getResources().getColor(colorRes[i]), fontColorRes, iconRes));
        }
        spinner.setAdapter(new AppSpinnerAdapter(this, R.layout.list_item_spinner, R.id.txtItem, items, R.drawable.ic_color_lens));
        // The stored key becomes a position through colorKeyToPosition, and setSelection is called
        // only when the spinner is not already there.
        int selectedColorPosition = colorKeyToPosition(colorMap.getSelected());
        if (selectedColorPosition != spinner.getSelectedItemPosition()) {
            spinner.setSelection(selectedColorPosition);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The picked position goes back to its key, is handed to colorMap and is saved
                // under setting_theme_color; position 4, for example, gives "blue".
                String newColor = positionToColorKey(position);
                colorMap.updateColorMap(newColor);
                SharedPreferences.Editor editor = getSharedPreferences("BIBLE", 0).edit();
                editor.putString("setting_theme_color", newColor);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Positions 0 to 9 map one to one onto colour keys; any other position, negative ones
     * included, falls back to "light", the same key as position 0.
     */
    public static String positionToColorKey(int position) {
        switch (position) {
            case 1:
                return "blue_gray";
            case 2:
                return "black";
            case 3:
                return "teal";
            case 4:
                return "blue";
            case 5:
                return "purple";
            case 6:
                return "pink";
            case 7:
                return "orange";
            case 8:
                return "red";
            case 9:
                return "brown";
            case 0:
            default:
                return "light";
        }
    }

    /**
     * Inverse of positionToColorKey, so colorKeyToPosition(positionToColorKey(p)) == p for p from
     * 0 to 9; an unknown key gives 0. A null key throws NullPointerException, because a switch on
     * a String dereferences it.
     */
    public static int colorKeyToPosition(String colorKey) {
        switch (colorKey) {
            case "blue_gray":
                return 1;
            case "black":
                return 2;
            case "teal":
                return 3;
            case "blue":
                return 4;
            case "purple":
                return 5;
            case "pink":
                return 6;
            case "orange":
                return 7;
            case "red":
                return 8;
            case "brown":
                return 9;
            case "light":
            default:
                return 0;
        }
    }

    void initToolbarScroll() {
		final SharedPreferences pref = getApplicationContext().getSharedPreferences("BIBLE", 0);
		boolean isScroll = pref.getBoolean("toolbar_scroll", true);
		CheckBox cbxScroll = findViewById(R.id.toobar_scroll);
		cbxScroll.setChecked(isScroll);
		cbxScroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("toolbar_scroll", checked);
				editor.apply();
			}
		});
	}
	
	void initFont() {
		
		SharedPreferences pref = getApplicationContext().getSharedPreferences("BIBLE", 0);
		final int fontSize = pref.getInt("font_size", 18);
		SeekBar seekBar = findViewById(R.id.sb_font_size);
		// The bar holds the size minus 10: the default 18 sits at progress 8, and progress 0 means
		// size 10. onProgressChanged adds the 10 back.
		seekBar.setProgress(fontSize - 10);//mac dinh 18
		final TextView sampleText = findViewById(R.id.text_view_font_size);
		sampleText.setTextSize(fontSize);
		
		final TextView fontSizeLabel = findViewById(R.id.tv_font_size_label);
		fontSizeLabel.setText("Font Size:" + fontSize);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Runs for programmatic as well as user changes, saving, resizing the sample and
			// relabelling on every step; progress 12 stores and shows 22.
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				int val = bar.getProgress() + 10;
				SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("BIBLE", 0).edit();
				editor.putInt("font_size", val);
				editor.apply();
				sampleText.setTextSize(val);
				
				fontSizeLabel.setText("Font Size:" + val);
			}
		});
	}
	
	void initBackground() {
		SharedPreferences pref = getApplicationContext().getSharedPreferences("BIBLE", 0);
		// The stored index is zero-based while the radio ids count from 1: index 0 checks
		// background1, index 2 checks background3.
		int idx = pref.getInt("background", 0);
		RadioButton radioButton = findViewById(getResources().getIdentifier("background" + (idx + 1), "id", getPackageName()));
		// If no radio matches the stored index, nothing is checked and no listener is attached, so
		// background changes are not saved on this screen.
		if(radioButton != null) {
			radioButton.setChecked(true);
			RadioGroup rdg = findViewById(R.id.backgroundGroup);
			rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioGroup radioGroup = findViewById(R.id.backgroundGroup);
					
					Resources res = getResources();
					// Looks up background1 to backgroundN, N being the group's child count, and
					// stores the zero-based index of the one equal to checkedId; checking
					// background3 stores 2. An id outside that range writes nothing.
					for(int i = 0; i < radioGroup.getChildCount(); i++) {
						int id = res.getIdentifier("background" + (i + 1), "id", getPackageName());
						if(id == checkedId) {
							//update
							SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("BIBLE", 0).edit();
							editor.putInt("background", i);
							editor.apply();
							break;
						}
					}
					
				}
			});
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
		// Only the back item is handled here; it closes the screen, and any other item goes to the
		// base class.
		if (id == R.id.back) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
