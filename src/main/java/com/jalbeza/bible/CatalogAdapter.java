package com.jalbeza.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.TaskRunner;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * The main drawer's catalog (testaments and their books) and the version list (languages and their
 * Bibles). A child row is drawn by its item type: a book (0), the chapter numbers of the book above
 * it (2), or a Bible (1), which a tap makes the first or second Bible, or downloads first.
 */
public class CatalogAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private List<BookItem> groupArray;
    private List<List<BookItem>> childArray;

    /**
     * 0 when a Bible tapped becomes the first Bible, 1 when it becomes the second.
     */
    public int bibleIndex;
    /**
     * The button of the Bible last sent to download, which the download broadcasts update.
     */
    public DownloadButton currentDownloadButton;

    public CatalogAdapter(Context context, List<BookItem> groupArray, List<List<BookItem>> childArray) {
        this.context = context;
        this.groupArray = groupArray;
        this.childArray = childArray;
    }

    public void setGroupArray(List<BookItem> groupArray) {
        this.groupArray = groupArray;
    }

    public void setChildArray(List<List<BookItem>> childArray) {
        this.childArray = childArray;
    }

    public List<List<BookItem>> getChildArray() {
        return childArray;
    }

    @Override
    public int getGroupCount() {
        return groupArray.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childArray.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupArray.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childArray.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getChildTypeCount() {
        return 3;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return ((BookItem) getChild(groupPosition, childPosition)).getItemType();
    }

    /**
     * The group's name with its count of books or Bibles.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group_view, parent, false);
        }
        BookItem group = groupArray.get(groupPosition);
        ((TextView) convertView.findViewById(R.id.group_name)).setText(group.getName());
        ((TextView) convertView.findViewById(R.id.online_count)).setText(String.valueOf(group.getChapters()));
        ((ImageView) convertView.findViewById(R.id.group_indicator)).setImageResource(
                isExpanded ? R.drawable.indicator_expanded : R.drawable.indicator_unexpanded);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BookItem item = (BookItem) getChild(groupPosition, childPosition);
        int fontSize = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getInt("catalog_font_size", 16);
        if (item.getItemType() == BookItem.TYPE_CHAPTER) {
            return buildChapterGrid(item, fontSize);
        }
        if (item.getItemType() == BookItem.TYPE_BIBLE_ITEM) {
            return buildBibleRow(item, parent);
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row, parent, false);
        }
        TextView bookName = convertView.findViewById(R.id.row_title);
        bookName.setText(item.getName());
        bookName.setTextSize(fontSize);
        return convertView;
    }

    /**
     * Five numbers a row; a number opens that chapter of the book and closes the drawer.
     */
    View buildChapterGrid(BookItem book, int fontSize) {
        TableLayout table = new TableLayout(context);
        table.setStretchAllColumns(true);
        TableRow row = null;
        for (int chapter = 1; chapter <= book.getChapters(); chapter++) {
            if (row == null || row.getChildCount() == 5) {
                row = new TableRow(context);
                table.addView(row);
            }
            TextView number = new TextView(context);
            number.setText(String.valueOf(chapter));
            number.setTextSize(fontSize);
            number.setGravity(Gravity.CENTER);
            number.setPadding(0, 16, 0, 16);
            final int chapterId = chapter;
            number.setOnClickListener(v -> {
                Intent intent = new Intent("com.jalbeza.audio");
                intent.putExtra("status", "onSelectChapter");
                intent.putExtra("bookId", book.getId());
                intent.putExtra("chapterId", chapterId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            });
            row.addView(number);
        }
        return table;
    }

    /**
     * A Bible still to download shows its download button, and a tap on the row downloads it too.
     */
    View buildBibleRow(BookItem bible, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.catalog_bible_item, parent, false);
        ((TextView) view.findViewById(R.id.bible_name)).setText(bible.getName());
        DownloadButton downloadButton = view.findViewById(R.id.bible_download);
        boolean needDownload = bible.getDownload() == 1
                && !new File(AudioLink.getLocalFilePath(context), bible.getDbName()).exists();
        downloadButton.setVisibility(needDownload ? View.VISIBLE : View.GONE);
        downloadButton.setOnClickListener(v -> downloadBible(bible, downloadButton));
        view.setOnClickListener(v -> {
            if (needDownload) {
                downloadBible(bible, downloadButton);
            } else {
                chooseBible(bible);
            }
        });
        return view;
    }

    /**
     * The service downloads and unzips the Bible's file (its config's "other" entry); a tap while a
     * download runs cancels it.
     */
    void downloadBible(BookItem bible, DownloadButton downloadButton) {
        if (TaskRunner.getInstance().isDownloading.get()) {
            downloadButton.reset();
        }
        currentDownloadButton = downloadButton;
        JSONObject file = bible.getOtherArray().optJSONObject(0);
        Intent intent = new Intent(context, AudioPlayService.class);
        intent.setAction("downloadDatabase");
        intent.putExtra("url", file.optString("url"));
        intent.putExtra("fileName", file.optString("file"));
        context.startService(intent);
    }

    /**
     * The broadcast reloads the main page with the new Bible and ends the version screen.
     */
    void chooseBible(BookItem bible) {
        SharedPreferences.Editor editor = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit();
        editor.putString(bibleIndex == 0 ? "first_bible_code" : "second_bible_code", bible.getBibleCode());
        editor.apply();
        Intent intent = new Intent("com.jalbeza.audio");
        intent.putExtra("status", "onSelectChapter");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
