/*
 * Keeps the row's text view once it is found, so an adapter binding a recycled row sets its text
 * without another lookup.
 */
package com.jalbeza.dto;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.bible.R;

/**
 * Row of the bookmark and history lists (R.layout.bookmark_item_layout).
 */
public class VerseTextViewHolder extends RecyclerView.ViewHolder {
    public TextView mTextView;

    public VerseTextViewHolder(@NonNull View itemView) {
        super(itemView);
        // The row layout must hold a bookmark_text_view, or this field stays null.
        mTextView = itemView.findViewById(R.id.bookmark_text_view);
    }
}
