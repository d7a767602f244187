/*
 * Wraps an inflated settings layout whose root is a LinearLayout, exposing its two check boxes,
 * its label and a nested LinearLayout as public fields. Callers either go through an inflate
 * overload, which inflates the layout resource and then delegates to bind, or call bind directly
 * on a view that already exists. bind looks up every child by id, and the binding is built only
 * when all four are found.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class VietcathSettingLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox bibleEnglish;

  @NonNull
  public final CheckBox bibleLocal;

  @NonNull
  public final TextView bibleVersionLabel;

  @NonNull
  public final LinearLayout bilingualVersionLayout;

  private VietcathSettingLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox bibleEnglish, @NonNull CheckBox bibleLocal,
      @NonNull TextView bibleVersionLabel, @NonNull LinearLayout bilingualVersionLayout) {
    this.rootView = rootView;
    this.bibleEnglish = bibleEnglish;
    this.bibleLocal = bibleLocal;
    this.bibleVersionLabel = bibleVersionLabel;
    this.bilingualVersionLayout = bilingualVersionLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VietcathSettingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VietcathSettingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The resource is always inflated with attachToParent false and added to the parent by hand
    // afterwards, so the returned root is the layout's own root and not the parent. The parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.vietcath_setting_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VietcathSettingLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break leaves id holding the first view that
    // was not found. That id is then turned into a resource name for the exception message.
    missingId: {
      id = R.id.bible_english;
      CheckBox bibleEnglish = ViewBindings.findChildViewById(rootView, id);
      if (bibleEnglish == null) {
        break missingId;
      }

      id = R.id.bible_local;
      CheckBox bibleLocal = ViewBindings.findChildViewById(rootView, id);
      if (bibleLocal == null) {
        break missingId;
      }

      id = R.id.bible_version_label;
      TextView bibleVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (bibleVersionLabel == null) {
        break missingId;
      }

      id = R.id.bilingualVersionLayout;
      LinearLayout bilingualVersionLayout = ViewBindings.findChildViewById(rootView, id);
      if (bilingualVersionLayout == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding any other view type throws
      // ClassCastException.
      return new VietcathSettingLayoutBinding((LinearLayout) rootView, bibleEnglish, bibleLocal,
          bibleVersionLabel, bilingualVersionLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
