package com.jalbeza.util;

import android.content.Context;

import com.jalbeza.bible.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The theme colour chosen on the font and colour screen (preference setting_theme_color). Screens
 * listen for a change and recreate themselves in the new theme.
 */
public class ColorMap {

    public interface OnThemeColorChangeListener {
        void onThemeColorChange(int themeId);
    }

    /**
     * The keys in the order of R.array.theme_colors2, with their themes and colours.
     */
    static final List<String> COLOR_KEYS = Arrays.asList("light", "blue_gray", "black", "teal", "blue",
            "purple", "pink", "orange", "red", "brown");
    static final int[] THEMES = {R.style.AppTheme_Light, R.style.AppTheme_BlueGray, R.style.AppTheme_Black,
            R.style.AppTheme_Teal, R.style.AppTheme_Blue, R.style.AppTheme_Purple, R.style.AppTheme_Pink,
            R.style.AppTheme_Orange, R.style.AppTheme_Red, R.style.AppTheme_Brown};
    static final int[] COLORS = {R.color.theme_light, R.color.theme_blue_gray, R.color.theme_black,
            R.color.theme_teal, R.color.theme_blue, R.color.theme_purple, R.color.theme_pink,
            R.color.theme_orange, R.color.theme_red, R.color.theme_brown};

    private static ColorMap instance;

    private String selected;
    private final List<OnThemeColorChangeListener> listeners = new ArrayList<>();

    public static synchronized ColorMap getInstance(Context context) {
        if (instance == null) {
            instance = new ColorMap();
            instance.selected = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE)
                    .getString("setting_theme_color", "light");
        }
        return instance;
    }

    public int getAppThemeResource() {
        return THEMES[Math.max(0, COLOR_KEYS.indexOf(selected))];
    }

    public int[] getColorResources() {
        return COLORS;
    }

    public String getSelected() {
        return selected;
    }

    /**
     * Listeners hear of the change only when the key differs from the one selected, since each of
     * them recreates its screen.
     */
    public void updateColorMap(String colorKey) {
        if (colorKey.equals(selected)) {
            return;
        }
        selected = colorKey;
        for (OnThemeColorChangeListener listener : new ArrayList<>(listeners)) {
            listener.onThemeColorChange(getAppThemeResource());
        }
    }

    public void addOnThemeColorChangeListener(OnThemeColorChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnThemeColorChangeListener(OnThemeColorChangeListener listener) {
        listeners.remove(listener);
    }
}
