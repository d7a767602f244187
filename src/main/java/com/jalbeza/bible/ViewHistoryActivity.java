/*
 * Lists the saved reading history, newest first, and returns the tapped location to the calling
 * screen. initViewHistory parses the stored preference string into VerseInfo items and hands them
 * to ViewHistoryRecyclerViewAdapter. Row clicks come back through OnItemClickListener to
 * clickItem. The delete menu item asks for confirmation, then removes the preference and empties
 * the adapter.
 */
package com.jalbeza.bible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.dto.VerseTextViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ViewHistoryActivity extends BaseActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_view_history);

    Toolbar toolBar = findViewById(R.id.toolbar);
    setSupportActionBar(toolBar);
    setTitle(R.string.chapter_view_history);

    // init view history
    initViewHistory(this);
  }

  /**
   * Entries are separated by '$' and each reads code#book#chapter#verse. The array is walked from
   * the end, so "ab#1#2#3$ab#40#5#1" lists book 40 chapter 5 first. When the preference is
   * missing, the split of "" yields one empty entry, which fails the pattern and leaves the list
   * empty.
   */
  void initViewHistory(final Context context) {
    // first read data from sharedpreference
    SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
    String historyData = prefs.getString("view_history", "");
    String[] historyArray = historyData.split("\\$");
    List<VerseInfo> viewHistoryList = new ArrayList<VerseInfo>();
    for (int i = 0; i < historyArray.length; i++) {
      String history = historyArray[historyArray.length - 1 - i];
      // Entries that do not match, such as those missing a field or holding a non-digit number,
      // are skipped; matching ones give parseInt only digit runs.
      if (history.matches("\\S+#\\d+#\\d+#\\d+")) {
        String[] historyDetailArray = history.split("#");
        String bibleCode = historyDetailArray[0];
        int bookId = Integer.parseInt(historyDetailArray[1]);
        int chapterId = Integer.parseInt(historyDetailArray[2]);
        int verseId = Integer.parseInt(historyDetailArray[3]);
        VerseInfo viewHistory = new VerseInfo(bookId, chapterId, verseId, bibleCode);
        viewHistory.bookName = AudioLink.getBookNameByBookId(bibleCode, bookId);
        viewHistoryList.add(viewHistory);
      }
    }

    RecyclerView recyclerView = findViewById(R.id.view_history_recyclerview);
    final ViewHistoryRecyclerViewAdapter adapter = new ViewHistoryRecyclerViewAdapter(this, viewHistoryList);
    recyclerView.setAdapter(adapter);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    adapter.notifyDataSetChanged();

    // add click listener
    adapter.setOnItemClickListener(new ViewHistoryRecyclerViewAdapter.OnItemClickListener() {
      @Override public void onItemClick(View view, int position) {
        clickItem(adapter, position);
      }
    });
  }

  /**
   * Only entries with a positive book and chapter return a location, with result code 100; other
   * taps leave the activity open.
   */
  void clickItem(ViewHistoryRecyclerViewAdapter adapter, int position) {
    VerseInfo viewHistory = adapter.viewHistoryList.get(position);
    if (viewHistory.bookId > 0 && viewHistory.chapterId > 0) {
      Intent data = new Intent();
      data.putExtra("book", viewHistory.bookId);
      data.putExtra("chapter", viewHistory.chapterId);
      data.putExtra("verse", viewHistory.verseId);
      data.putExtra("bibleCode", viewHistory.bibleCode);
      setResult(100, data);
      finish();
    }
  }

  /**
   * Asks before clearing; Cancel just closes the dialog and leaves the history as it is.
   */
  void clickClear(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true);
    builder.setTitle(R.string.clear_view_history_title);
    builder.setMessage(R.string.clear_view_history_content);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        clearViewHistory(context);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * The preference removal is written asynchronously by apply(). The adapter's list is set to
   * null, which getItemCount reports as 0, so the list empties at once.
   */
  void clearViewHistory(final Context context) {
    SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove("view_history");
    editor.apply();
    RecyclerView recyclerView = findViewById(R.id.view_history_recyclerview);
    ViewHistoryRecyclerViewAdapter adapter = (ViewHistoryRecyclerViewAdapter) recyclerView.getAdapter();
    adapter.setViewHistoryList(null);
    adapter.notifyDataSetChanged();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_setting, menu);

    // Adds a delete icon with id 0 and order 100. Returning false lets the click also reach
    // onOptionsItemSelected, where id 0 matches no case.
    MenuItem clearItem = menu.add(0, 0, 100, "");
    clearItem.setIcon(android.R.drawable.ic_menu_delete);
    clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    clearItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        clickClear(getApplicationContext());
        return false;
      }
    });

    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.back:
        this.finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The adapter is itself the click listener for every row view; it finds the tapped position from
   * the tag set in onBindViewHolder.
   */
  static class ViewHistoryRecyclerViewAdapter extends RecyclerView.Adapter<VerseTextViewHolder> implements View.OnClickListener {

    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private List<VerseInfo> viewHistoryList;

    public interface OnItemClickListener {
      void onItemClick(View view, int position);
    }

    public ViewHistoryRecyclerViewAdapter(Context context, List<VerseInfo> viewHistoryList) {
      mContext = context;
      this.viewHistoryList = viewHistoryList;
    }

    public void setViewHistoryList(List<VerseInfo> viewHistoryList) {
      this.viewHistoryList = viewHistoryList;
    }

    @Override public VerseTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(mContext).inflate(R.layout.bookmark_item_layout, parent, false);
      view.setOnClickListener(this);
      return new VerseTextViewHolder(view);
    }

    @Override public void onBindViewHolder(VerseTextViewHolder holder, int position) {
      VerseInfo viewHistory = viewHistoryList.get(position);
      String verseId;
      // Shows chapter:verse when both are positive, e.g. "5:1", and the chapter alone otherwise,
      // e.g. "5".
      if (viewHistory.chapterId > 0 && viewHistory.verseId > 0) {
        verseId = viewHistory.chapterId + ":" + viewHistory.verseId;
      } else {
        verseId = viewHistory.chapterId + "";
      }
      String locationName = "<h2>" + viewHistory.bookName + " " + verseId + "</h2>";
      // The tag is reset on every bind, so a recycled view reports its current position when
      // clicked.
      holder.itemView.setTag(position);
      holder.mTextView.setText(Html.fromHtml(locationName));
    }

    @Override public void onClick(View view) {
      if (mOnItemClickListener != null) {
        mOnItemClickListener.onItemClick(view, (int) view.getTag());
      }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
      this.mOnItemClickListener = listener;
    }

    @Override public int getItemCount() {
      // The list is null after clearViewHistory, which counts as no rows.
      if (viewHistoryList == null) {
        return 0;
      } else {
        return viewHistoryList.size();
      }
    }
  }

}
