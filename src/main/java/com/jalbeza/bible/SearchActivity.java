/*
 * Searches one Bible version's verse table for a typed keyword and returns the tapped hit to the
 * calling screen. A search starts from the keyboard search action, the Enter key or the button.
 * processSearch then picks a version code from the toolbar spinner or preferences and runs
 * doSearch on a new thread, which queries that version's SQLite database and posts the rows to
 * SearchHandler. The handler runs on the UI thread: it stores the list in the static resultList,
 * refills the shared VerseAdapter and calls displayResult. Keyword, spinner index and results are
 * static, so a recreated activity shows the last search again.
 */
package com.jalbeza.bible;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.ColorMap;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

  /**
   * Results of the last search, shared by every instance of this activity; only SearchHandler
   * replaces it, and onCreate replays it into the new adapter.
   */
  static List<VerseInfo> resultList = new ArrayList<VerseInfo>();
  static String keyword;
  /**
   * Spinner position of the last search; processSearch maps 0, 1 and 2 to the first, second and
   * third preference codes, and onCreateOptionsMenu restores the selection from it.
   */
  static int spinnerSelectedIndex;
  static VerseAdapter verseAdapter;
  /**
   * Rebuilt in each onCreate, and doSearch reads this field only when it sends, so a search that
   * finishes after recreation posts to the newest handler.
   */
  static SearchHandler searchHandler;
  /**
   * True under the light theme; VerseAdapter picks its row colours from it.
   */
  static boolean isDay;

  /**
   * Set in onCreateOptionsMenu; processSearch needs it, since it finds the version spinner through
   * this menu.
   */
  Menu actionBarMenu;

  @SuppressWarnings("unchecked")
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search);

    Toolbar toolBar = findViewById(R.id.toolBar);
    setSupportActionBar(toolBar);
    isDay = (ColorMap.getInstance(this).getAppThemeResource() == R.style.AppTheme_Light);
    searchHandler = new SearchHandler(this);

    this.setTitle(R.string.title_activity_search);

    verseAdapter = new VerseAdapter(this);

    // initialize editText
    EditText editText = findViewById(R.id.searchEdit);
    if (ColorMap.getInstance(this).getAppThemeResource() == R.style.AppTheme_Light) {
      editText.setTextColor(getResources().getColor(R.color.text_primary_dark));
    } else {
      editText.setTextColor(getResources().getColor(R.color.text_primary_light));
    }
    editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The event is null when the IME search action fires without a key event. Otherwise an
        // Enter key event starts a search: TextView passes on the key-up only after a consumed
        // key-down, so one press searches once. Returning false leaves default handling in place.
        if (event == null) {
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            processSearch();
          }
          return false;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          processSearch();
        }
        return false;
      }
    });
    // Restores the last keyword so the field matches the replayed results.
    if (keyword != null) {
      editText.setText(keyword);
    }

    // initialize list view
    ListView retList = findViewById(R.id.search_result_list);
    retList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onVerseItemClick(position);
      }
    });

    // initialize button
    ImageButton searchButton = findViewById(R.id.searchButton);
    searchButton.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        processSearch();
      }
    });

    retList.setAdapter(verseAdapter);
    // The adapter is new in each onCreate, so without this replay the list would be empty after
    // recreation even though resultList still holds the last results.
    if (resultList != null && resultList.size() > 0) {
      verseAdapter.addAll(resultList);
      verseAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Reads the row from the list's adapter and finishes with result code 1, passing book, chapter,
   * verse and version code as extras.
   */
  void onVerseItemClick(int position) {
    ListView retList = findViewById(R.id.search_result_list);
    VerseInfo item = (VerseInfo) retList.getAdapter().getItem(position);
    Intent data = new Intent();
    data.putExtra("book", item.bookId);
    data.putExtra("chapter", item.chapterId);
    data.putExtra("verse", item.verseId);
    data.putExtra("bibleCode", item.bibleCode);
    setResult(1, data);
    finish();
  }

  private void processSearch() {
    final EditText searchEdit = findViewById(R.id.searchEdit);
    String searchKeyword = searchEdit.getText().toString();

    // post search keyword
    HttpUtil.postSearchKeyword(this, searchKeyword);

    // convert search keyword
    String newKeyword = (String) Util.invokeStaticMethod("convertSearchKeyword", AudioUtil.class,
        new Class[]{Context.class, String.class}, new Object[]{this, searchKeyword});
    // A null result from the reflective conversion keeps the keyword as typed.
    if (newKeyword != null) searchKeyword = newKeyword;

    final String searchBibleCode;
    MenuItem menuItem = actionBarMenu.findItem(R.id.menu_searchversion);
    SharedPreferences pref = getSharedPreferences("BIBLE", MODE_PRIVATE);
    // Without the version item (the single-version menu), the first preference code is searched.
    if (menuItem == null) {
      searchBibleCode = pref.getString("first_bible_code", null);
    } else {
      String firstBibleCode = pref.getString("first_bible_code", null);
      String secondBibleCode = pref.getString("second_bible_code", null);
      String otherBibleCode = pref.getString("third_bible_code", null);

      Spinner spinner = (Spinner) menuItem.getActionView();
      spinnerSelectedIndex = spinner.getSelectedItemPosition();
      // For example, spinner position 1 searches second_bible_code; any other position outside 0
      // to 2, such as -1 when nothing is selected, ends here before a dialog or thread is started.
      switch (spinnerSelectedIndex) {
        case 0:
          searchBibleCode = firstBibleCode;
          break;
        case 1:
          searchBibleCode = secondBibleCode;
          break;
        case 2:
          searchBibleCode = otherBibleCode;
          break;
        default:
          return;
      }
    }

    // The worker thread cancels this dialog after doSearch returns, whether it found rows, failed
    // or returned early.
    final ProgressDialog progressDialog = ProgressDialog.show(this, "Please Wait...", "Processing...", true);
    progressDialog.setCancelable(true);
    // Stored before the thread starts because the thread reads the static field, so it searches
    // the converted keyword.
    keyword = searchKeyword;
    new Thread() {
      @Override
      public void run() {
        doSearch(keyword, searchBibleCode);
        progressDialog.cancel();
      }
    }.start();
  }

  /**
   * Runs on the worker thread and reaches the UI only through searchHandler.
   */
  private void doSearch(String searchKeyword, String searchBibleCode) {
    SQLiteDatabase db = AudioLink.getDatabase(this, searchBibleCode);
    String tableName = AudioLink.bibleMap.get(searchBibleCode).getTableName(this);
    // With no database the method returns without sending a message, so the list keeps its
    // previous contents.
    if (db == null) {
      return;
    }
    Cursor cursor = null;
    // Each search fills its own list; the handler makes it the kept result on the UI thread.
    List<VerseInfo> resultList = new ArrayList<VerseInfo>();
    try {
      Object verseLabelObj = Util.invokeStaticMethod("getVerseLabel", AudioUtil.class,
          new Class[]{Context.class}, new Object[]{this});
      String verseLabel = "";
      // When a label column name is supplied, it is appended to the select list here and read back
      // for each row below.
      if (verseLabelObj != null) verseLabel = "," + verseLabelObj.toString();

      String searchField = AudioLink.bibleMap.get(searchBibleCode).getColumn();
      // A null or empty column name falls back to the content column.
      if (searchField == null || searchField.length() <= 0) searchField = "content";

      // let AudioUtil supply a custom where clause
      Object whereObj = Util.invokeStaticMethod("getSearchWhere", AudioUtil.class,
          new Class[]{Context.class, String.class, String.class}, new Object[]{this, searchBibleCode, searchKeyword});
      String specialWhereClause = null;
      if (whereObj != null) specialWhereClause = (String) whereObj;

      // escape quotes so the keyword stays inside its SQL string literal
      String escapedKeyword = searchKeyword == null ? null : searchKeyword.replace("'", "''");

      StringBuilder whereClause = new StringBuilder();
      // Chooses one of three filters: a full-text MATCH when getSearch returns 1, where snippet()
      // also replaces the selected text so matches arrive wrapped in red font tags; otherwise the
      // custom clause when one was supplied, else a substring LIKE. For example, keyword love
      // gives " where content like '%love%'".
      if (AudioLink.bibleMap.get(searchBibleCode).getSearch(this) == 1) { // full-text search
        whereClause.append(" where " + searchField + " match '" + escapedKeyword + "'");
        searchField = "snippet(" + tableName + ",'<font color=red>','</font>','...')";
      } else if (specialWhereClause == null) {
        whereClause.append(" where " + searchField + " like '%" + escapedKeyword + "%'");
      } else {
        whereClause.append(" where " + specialWhereClause);
      }

      // The book column is aliased to book_id whichever column is read, so the loop below works
      // for both. The trailing condition drops rows whose verse_id is 0 or less. A full query
      // reads "select book_id book_id,chapter_id,verse_id,content content from <table> where
      // content like '%love%' and verse_id > 0".
      cursor = db.rawQuery("select " + (BibleConfig.useBookNumber ? "book_number" : "book_id") + " book_id,chapter_id,verse_id,"
          + searchField + " content" + verseLabel + " from " + tableName + whereClause + " and verse_id > 0", null);
      while (cursor.moveToNext()) {
        int bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
        int chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
        int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
        String content = cursor.getString(cursor.getColumnIndex("content"));

        String verseLabelResult = null;
        if (verseLabelObj != null) {
          verseLabelResult = cursor.getString(cursor.getColumnIndex(verseLabelObj.toString()));
        }

        // The regex "\\\\" matches one backslash, so every backslash is removed from the verse
        // text.
        content = content.replaceAll("\\\\", "");

        VerseInfo vi = new VerseInfo();
        vi.bookId = bookId;
        vi.chapterId = chapterId;
        vi.verseId = verseId;
        vi.content = content;
        vi.verseLabel = verseLabelResult;
        vi.bibleCode = searchBibleCode;
        resultList.add(vi);
      }

      Message msg = Message.obtain();
      msg.obj = resultList;
      // The message is sent once the query completes. A failed query sends an empty list, which
      // shows as no result rather than the previous search's.
      searchHandler.sendMessage(msg);
    } catch (Throwable t) {
      Log.e(SearchActivity.class.getName(), t.getMessage(), t);
      resultList.clear();
      searchHandler.sendMessage(searchHandler.obtainMessage(0, resultList));
    } finally {
      // Runs on both paths after the message is sent; the handler receives only VerseInfo objects,
      // so closing the cursor and database here does not affect it.
      DBUtil.closeCursor(cursor);
      db.close();
    }

  }

  /**
   * Setting the adapter again makes the list redraw; an empty adapter also shows a short "no
   * result" snackbar.
   */
  void displayResult() {
    ListView retList = findViewById(R.id.search_result_list);
    retList.setAdapter(verseAdapter);

    if (verseAdapter.getCount() == 0) {
      // tell the user nothing was found
      Snackbar snackbar = Snackbar.make(Util.getActivityRootView(this), R.string.no_result, Snackbar.LENGTH_SHORT);
      snackbar.show();
    }
  }

  /**
   * Holds the activity weakly, so a search still running does not keep a finished activity in
   * memory.
   */
  private static class SearchHandler extends Handler {

    private WeakReference<SearchActivity> weakReference;

    public SearchHandler(SearchActivity activity) {
      weakReference = new WeakReference<>(activity);
    }

    @SuppressWarnings("unchecked")
    @Override public void handleMessage(Message msg) {
      List<VerseInfo> resultList = (List<VerseInfo>) msg.obj;
      // Assigned on the UI thread, so onCreate never reads this list while it is being replaced.
      SearchActivity.resultList = resultList;
      verseAdapter.clear();
      verseAdapter.addAll(resultList);
      verseAdapter.notifyDataSetChanged();

      // hide input method
      SearchActivity activity = weakReference.get();
      EditText editText = activity.findViewById(R.id.searchEdit);
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
      activity.displayResult();
    }
  }

  /**
   * With no second version code, the plain menu has no version spinner and processSearch falls
   * back to the first code. Otherwise the spinner lists the version names in preference order,
   * adds the third only when set, and leaves out any name that resolves to null.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {

    SharedPreferences pref = getSharedPreferences("BIBLE", MODE_PRIVATE);
    String firstBibleCode = pref.getString("first_bible_code", null);
    String secondBibleCode = pref.getString("second_bible_code", null);
    String otherBibleCode = pref.getString("third_bible_code", null);
    MenuItem menuItem;
    Spinner spinner;

    if (secondBibleCode == null) {
      getMenuInflater().inflate(R.menu.menu_setting, menu);
    } else {
      getMenuInflater().inflate(R.menu.menu_bilingual_setting, menu);

      menuItem = menu.findItem(R.id.menu_searchversion);
      spinner = (Spinner) menuItem.getActionView();
      List<String> spinnerArray = new ArrayList<>();
      String localizedName = AudioLink.getBibleVersionName(firstBibleCode);
      if (localizedName != null) spinnerArray.add(localizedName);
      localizedName = AudioLink.getBibleVersionName(secondBibleCode);
      if (localizedName != null) spinnerArray.add(localizedName);
      if (otherBibleCode != null) {
        localizedName = AudioLink.getBibleVersionName(otherBibleCode);
        if (localizedName != null) spinnerArray.add(localizedName);
      }

      ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, spinnerArray);
      spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(spinnerArrayAdapter);
      // Restores the version used by the last search.
      spinner.setSelection(spinnerSelectedIndex);
    }

    actionBarMenu = menu;
    return true;
  }

  /**
   * The back item finishes without setting a result.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.back:
        this.finish();
        return true;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  public class VerseAdapter extends ArrayAdapter<VerseInfo> {

    public VerseAdapter(Context context) {
      super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
      }

      TextView titleView = convertView.findViewById(R.id.row_title);
      VerseInfo verseInfo = getItem(position);
      String verseId = Integer.toString(verseInfo.verseId);
      // A stored verse label is shown in place of the verse number.
      if (verseInfo.verseLabel != null) verseId = verseInfo.verseLabel;
      String bookName = AudioLink.getBookNameByBookId(verseInfo.bibleCode, verseInfo.bookId);

      // set view
      convertView.setBackgroundColor(0);
      String content;
      // Day rows show a red book name and a blue chapter:verse; night rows use italics, bold and
      // white text. The content can carry the font tags added by snippet(), which Html.fromHtml
      // renders.
      if (isDay) {
        content = "<font color='red'>" + bookName + "</font>" + "<br /><font color='blue'>" + verseInfo.chapterId + ":" + verseId + "</font>" + verseInfo.content;
      } else {
        content = "<i color='white'>" + bookName + "</i>" + "<br /><b>" + verseInfo.chapterId + ":" + verseId
            + "</b> <font color='white'>" + verseInfo.content + "</font>";
      }

      titleView.setText(Html.fromHtml(content));
      titleView.setGravity(Gravity.START);
      return convertView;
    }
  }

}
