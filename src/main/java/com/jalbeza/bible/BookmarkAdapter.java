/*
 * Adapts bookmarks to an expandable list. Each group is a book from mGroup, and its children are
 * the bookmarks at the same index in mItemList. Group rows show the book name, the bookmark count
 * and an expand indicator. Child rows render the chapter:verse reference and the bookmark text as
 * HTML on the bookmark's highlight colour.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * adapter for bookmark listview
 */
public class BookmarkAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater mInflater;
    /**
     * mGroup and mItemList must have the same length, because group position i indexes both lists.
     */
    private List<BookmarksActivity.BookmarkInfo> mGroup;
    private List<List<BookmarksActivity.BookmarkInfo>> mItemList;

    public BookmarkAdapter(Context context, List<BookmarksActivity.BookmarkInfo> group, List<List<BookmarksActivity.BookmarkInfo>> itemList) {
        mGroup = group;
        mItemList = itemList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return mGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mItemList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroup.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mItemList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are plain positions, so they are declared unstable; they shift whenever the lists
     * change.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_group_view, parent, false);
        }

        BookmarksActivity.BookmarkInfo info = mGroup.get(groupPosition);

        String bookName = info.bookName;

        //set book name
        TextView textView;

        textView = convertView.findViewById(R.id.group_name);
        textView.setText(bookName);

        //set bookmark count of the book
        textView = convertView.findViewById(R.id.online_count);
        // The count is the size of the child list, not a value stored on the group item.
        textView.setText(mItemList.get(groupPosition).size() + "");

        ImageView imageView = convertView.findViewById(R.id.group_indicator);
        if (isExpanded) {
            imageView.setImageResource(R.drawable.indicator_expanded);
        } else {
            imageView.setImageResource(R.drawable.indicator_unexpanded);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BookmarksActivity.BookmarkInfo info = mItemList.get(groupPosition).get(childPosition);
        StringBuilder sb = new StringBuilder();
        // The reference is shown only when both chapter and verse are positive. For example,
        // chapter 3, verse 16 gives a bold italic "3:16" followed by a non-breaking space.
        if (info.chapterId > 0 && info.verseId > 0) {
            sb.append("<b><i>" + info.chapterId + ":" + info.verseId + "</i></b>&nbsp;");
        }
        // color is placed after '#' as a CSS background value, so it is used as hex digits without
        // a leading '#'.
        sb.append("<span style='background-color:#" + info.color + "'>" + info.content + "</span>");

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bookmark_child_layout, parent, false);
        }

        TextView tv_bookmark_content = convertView.findViewById(R.id.tv_bookmark_content);
        tv_bookmark_content.setText(Html.fromHtml(sb.toString()));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
