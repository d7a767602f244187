/*
 * Shows a list of ThemeItem entries in a spinner, building both the closed spinner and its
 * drop-down rows from one shared row layout. Both public view methods call one private helper that
 * differs only by a flag. Drop-down rows get the item's color as background and no icon. The
 * closed view gets a transparent background and the item's start icon. The helper reads the list
 * given to the constructor by position, so that list must stay in step with the items the base
 * adapter reports.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalbeza.bible.R;

import java.util.List;

public class AppSpinnerAdapter extends ArrayAdapter<AppSpinnerAdapter.ThemeItem> {
    private final LayoutInflater inflater;
    private final List<ThemeItem> data;
    private final int iconRes;

    public AppSpinnerAdapter(Activity context, int resource, int textViewResourceId, List<ThemeItem> objects, int iconRes) {
        super(context, resource, textViewResourceId, objects);
        this.inflater = context.getLayoutInflater();
        this.data = objects;
        this.iconRes = iconRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(convertView, position, parent, true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(convertView, position, parent, false);
    }

    /**
     * Reuses convertView when one is passed and inflates list_item_spinner otherwise, then styles
     * only txtItem and returns that TextView rather than convertView.
     */
    private View getView(View convertView, int position, ViewGroup parent, boolean isMainView) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_spinner, parent, false);
        }

        TextView txtItem = convertView.findViewById(R.id.txtItem);
        txtItem.setText(data.get(position).getColorName());
        // textColor holds a color resource id and is resolved here, while color (used for the
        // drop-down background) is already a color int and is applied directly.
        txtItem.setTextColor(getContext().getResources().getColor(data.get(position).getTextColor()));
        if (!isMainView) {
            // Clearing every compound drawable stops a recycled view that once showed a start icon
            // from keeping it in the drop-down.
            txtItem.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            Resources resources = getContext().getResources();
            float padding_small = resources.getDimension(R.dimen.spacing_xsmall);
            int padding_double = (int) resources.getDimension(R.dimen.spacing_xxdouble);
            // The start side gets the wider double spacing and the other three sides get the
            // extra-small spacing; each dimension is cut to whole pixels by the int cast.
            txtItem.setPadding(padding_double, (int) padding_small, (int) padding_small, (int) padding_small);
            txtItem.setBackgroundColor(data.get(position).getColor());
            txtItem.setBackgroundTintMode(PorterDuff.Mode.DST_OVER);
        } else {
            // The background and tint mode are reset so that this view never keeps a color left by
            // the drop-down branch.
            txtItem.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            txtItem.setBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
            int drawableRes = data.get(position).getStartIconRes();
            txtItem.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableRes, 0, 0, 0);
            // Padding is only set when there is no icon (a resource id of 0 or below); with an
            // icon, the padding is left as the layout or earlier use set it.
            if (drawableRes <= 0) {
                Resources resources = getContext().getResources();
                float padding_normal = resources.getDimension(R.dimen.spacing_normal);
                int padding_double = (int) resources.getDimension(R.dimen.spacing_xxdouble);
                txtItem.setPadding(padding_double, (int) padding_normal, (int) padding_normal, (int) padding_normal);
            }
        }

        return txtItem;
    }

    /**
     * Holds one spinner row: the label, a background color int, a text color resource id, and a
     * start drawable resource id where 0 means no icon.
     */
    public static class ThemeItem {
        private String colorName;
        private int color;
        private int textColor;
        private int startIconRes; // start icon resource

        public ThemeItem(String colorName, int color, int textColor, int startIconRes) {
            this.colorName = colorName;
            this.color = color;
            this.textColor = textColor;
            this.startIconRes = startIconRes;
        }

        public String getColorName() {
            return colorName;
        }

        public int getColor() {
            return color;
        }

        public int getTextColor() {
            return textColor;
        }

        public int getStartIconRes() {
            return startIconRes;
        }
    }


}
