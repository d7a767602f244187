/*
 * Shows the bookmarks stored in the note database in one of two layouts, and lets the user open or
 * delete them. onCreate calls initBookmark, which reads the "bookmark_by_date" preference and
 * queries the bookmark table. It then fills groupList, and childList when grouping by book, and
 * shows either a swipe-to-delete RecyclerView or an ExpandableListView with a context menu.
 * Picking a bookmark sets result code 100 with book, chapter, verse and bibleCode extras and
 * finishes. The static getBookmarkList and bookmark methods let other screens read one chapter's
 * bookmarks and add or remove one, and the toolbar sort icon flips the preference and rebuilds the
 * list.
 */
package com.jalbeza.bible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.dto.VerseTextViewHolder;
import com.jalbeza.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarksActivity extends BaseActivity {

    /**
     * Item ids for the expandable list's context menu, matched again in onContextItemSelected; the
     * sort icon added in onCreateOptionsMenu uses id 0, so it never collides with these.
     */
    public static final int MENU_GOTO =1;
    public static final int MENU_DELETE =2;

    /**
     * In by-date mode this holds every bookmark in display order; in by-book mode it holds the
     * first bookmark of each book, one per group, at the same index as that book's list in
     * childList.
     */
    List<BookmarkInfo> groupList = new ArrayList<>();
    /**
     * Filled only in by-book mode: childList.get(i) holds every bookmark of the book of
     * groupList.get(i), in chapter and verse order, starting with that same first bookmark.
     */
    List<List<BookmarkInfo>> childList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        this.setTitle(R.string.bookmark);

        // Must run after setContentView, because initBookmark looks up both list views to pick
        // which one to show.
        initBookmark(this);
    }

    /**
     * Returns the bookmarks of one chapter whose bible code is one of bibleCodes, filling only the
     * verse, code and colour fields (id is not read and stays 0). It returns null if the database
     * cannot be opened, and a possibly empty list otherwise.
     */
    public static List<BookmarkInfo> getBookmarkList(Context context, int bookId, int chapterId,
                                                     List<String> bibleCodes) {
        String               sql;
        SQLiteDatabase db;
        BookmarkInfo         bookmark;
        List<BookmarkInfo>   bookmarkList = new ArrayList<>();
        String              color;

        // one placeholder per bible code
        String codes=TextUtils.join(",",Collections.nCopies(bibleCodes.size(),"?"));
        db = NotesActivity.getNoteDatabase(context);
        if (null==db) {
            return null;
        }

        // Book and chapter ids are concatenated as integers, while the codes are bound. For
        // example, codes ["A","B"] with book 1 and chapter 3 give "book_id = 1 and chapter_id = 3
        // and bible_code in (?,?)", with A and B bound in that order.
        sql="select bible_code,verse_id,color" +
                " from bookmark where book_id = "+bookId+
                " and chapter_id = "+chapterId+" and bible_code in ("+
                codes+")";
        try {
            String bibleCode;
            int verseId;
            Cursor cursor = db.rawQuery(sql, bibleCodes.toArray(new String[0]));
            while(cursor.moveToNext()) {
                verseId=cursor.getInt(cursor.getColumnIndex("verse_id"));
                bibleCode=cursor.getString(cursor.getColumnIndex("bible_code"));
                color=cursor.getString(cursor.getColumnIndex("color"));
                bookmark=new BookmarkInfo(bookId,chapterId,verseId,bibleCode);
                bookmark.color=color;
                bookmarkList.add(bookmark);
            }
            DBUtil.closeCursor(cursor);
        }
        catch ( Exception ex ) {
            // On a failed query the error is logged, and the bookmarks read before the failure are
            // still returned.
            Log.e("jalbeza", sql, ex);
        }
        finally {
            DBUtil.closeDatabase(db);
        }

        return bookmarkList;
    }

    /**
     * With isReverse set, deletes every row matching book, chapter, verse and bible code;
     * otherwise inserts one new row with all seven values. No existence check is made here before
     * the insert.
     */
    public static void bookmark(Context context, String bookName,
                                String content, int bookId, int chapterId, int verseId,
                                String bibleCode, boolean isReverse,String color) {
        // The positions must follow the column order of the insert statement below: book, chapter,
        // verse, code, name, content, colour.
        Object[] args={null,null,null,null,null,null,null};
        SQLiteDatabase db;

        String             insert="insert into bookmark(book_id,chapter_id," +
                "verse_id,bible_code,book_name,content,color)"+
                " values(?,?,?,?,?,?,?)";
        String             del="delete from bookmark where book_id = ?" +
                " and chapter_id = ? "+
                " and verse_id = ? and bible_code = ?";

        db = NotesActivity.getNoteDatabase(context);
        if (null==db) {
            return;
        }
        try {
            if (isReverse) {
                db.execSQL(del, new Object[]{bookId, chapterId, verseId, bibleCode});
            }
            else {
                args[0] = bookId;
                args[1] = chapterId;
                args[2] = verseId;
                args[3] = bibleCode;
                args[4] = bookName;
                args[5] = content;
                args[6] = color;
                db.execSQL(insert, args);
            }
        }
        catch ( SQLException ex ) {
            // SQL errors are only logged, so the caller gets no signal that the change did not
            // happen.
            Log.e("jalbeza", "bookmark:"+bookName+
                    " "+
                    bookId+" "+chapterId+" "+verseId, ex);
        }
        finally {
            DBUtil.closeDatabase(db);
        }
    }

    /**
     * Rebuilds both lists from the database and switches the screen to the layout chosen by the
     * preference, wiring click, context-menu or swipe handling for that layout.
     */
    void initBookmark(Context context) {
        String sql;
        boolean byDate;
        SQLiteDatabase db;
        BookmarkInfo bookmark;

        // changeMode calls this again on the same activity, so without clearing, every toggle
        // would append a second copy of all bookmarks.
        groupList.clear();
        childList.clear();

        SharedPreferences settings=context.getSharedPreferences(
                "BIBLE",Context.MODE_PRIVATE);

        byDate=settings.getBoolean("bookmark_by_date",false);

        db = NotesActivity.getNoteDatabase(context);
        if (null==db) {
            return;
        }
        sql="select id,book_id,chapter_id,verse_id," +
                "bible_code,book_name,content,color from bookmark " +
                "order by ";
        if (byDate) {
            // Highest id first, so rows come out in reverse insertion order as long as ids grow
            // with each insert.
            sql=sql+"id desc";
        }
        else {
            // The grouping loop below relies on this order: all rows of one book arrive together,
            // so comparing with the last group is enough.
            sql=sql+"book_id,chapter_id,verse_id";
        }
        try {
            Cursor cursor = db.rawQuery(sql, null);
            while(cursor.moveToNext()) {
                bookmark=new BookmarkInfo();
                bookmark.id=cursor.getInt(cursor.getColumnIndex("id"));
                bookmark.bookId=cursor.getInt(cursor.getColumnIndex("book_id"));
                bookmark.chapterId=cursor.getInt(cursor.getColumnIndex("chapter_id"));
                bookmark.verseId=cursor.getInt(cursor.getColumnIndex("verse_id"));
                bookmark.bibleCode=cursor.getString(cursor.getColumnIndex("bible_code"));
                bookmark.bookName=cursor.getString(cursor.getColumnIndex("book_name"));
                bookmark.content=cursor.getString(cursor.getColumnIndex("content"));
                bookmark.color=cursor.getString(cursor.getColumnIndex("color"));

                // By date, each bookmark is its own top-level row. By book, a row joins the last
                // group when its book matches, or else starts a new group. For example, book ids
                // 1, 1, 2 give groupList [r1, r3] and childList [[r1, r2], [r3]].
                if (byDate) {
                    groupList.add(bookmark);
                }
                else if (groupList.size() > 0) {
                    BookmarkInfo last = groupList.get(groupList.size() - 1);
                    if (bookmark.bookId==last.bookId) {
                        childList.get(childList.size()-1).add(bookmark);
                    }
                    else {
                        groupList.add(bookmark);
                        List<BookmarkInfo> list = new ArrayList<>();
                        list.add(bookmark);
                        childList.add(list);
                    }
                }
                else {
                    // The first row always starts the first group; its object is shared by
                    // groupList and the head of its child list.
                    groupList.add(bookmark);
                    List<BookmarkInfo> list = new ArrayList<>();
                    list.add(bookmark);
                    childList.add(list);
                }
            }
            cursor.close();
        }
        catch ( SQLException e ) {
            Log.e("jalbeza", sql, e);
        }
        finally {
            DBUtil.closeDatabase(db);
        }

        if (byDate) {
            // By-date layout: hide the expandable list and show the flat RecyclerView, which is
            // backed directly by groupList.
            ExpandableListView expandableListView=findViewById(R.id.bookmark_listview);
            expandableListView.setVisibility(View.GONE);

            RecyclerView recyclerView=findViewById(R.id.bookmark_recyclerview);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter keeps this same groupList reference, so removals made by
            // deleteBookmark(int) are seen by it without passing a new list.
            BookmarkRecyclerViewAdapter adapter=new BookmarkRecyclerViewAdapter(this,groupList);
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager=new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            adapter.notifyDataSetChanged();
            adapter.setOnItemClickListener(new BookmarkRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    clickBookmarkItem(position);
                }
            });

            //swipe to delete
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeCallback(0, ItemTouchHelper.START));
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        else {
            RecyclerView recyclerView=findViewById(R.id.bookmark_recyclerview);
            recyclerView.setVisibility(View.GONE);
            ExpandableListView expandableListView=findViewById(R.id.bookmark_listview);
            expandableListView.setVisibility(View.VISIBLE);

            // Removes the default expand and collapse arrow from the group rows.
            expandableListView.setGroupIndicator(null);

            // Long-pressing a group or child now triggers onCreateContextMenu below.
            registerForContextMenu(expandableListView);

            BookmarkAdapter adapter=new BookmarkAdapter(this,groupList, childList);
            expandableListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
            {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                            int childPosition, long id) {
                    clickBookmarkItem(groupPosition,childPosition);
                    // Returning false leaves the event unhandled by this listener;
                    // clickBookmarkItem may already have finished the activity.
                    return false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The context menu is registered in initBookmark only in by-book mode. It is unregistered
        // here whichever mode is active, once the screen is gone.
        View view=findViewById(R.id.bookmark_listview);
        unregisterForContextMenu(view);
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        int childPosition;
        int groupPosition;
        int type;
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        type = ExpandableListView.getPackedPositionType(info.packedPosition);
        groupPosition=ExpandableListView.getPackedPositionGroup(info.packedPosition);
        childPosition=ExpandableListView.getPackedPositionChild(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            menu.setHeaderTitle("Options");
            menu.add(0, MENU_GOTO, 0, R.string.go_to);
        }

        // Added for both groups and children; on a group it leads to deleting every bookmark of
        // that book.
        menu.add(0, MENU_DELETE, 1, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int childPosition;
        int groupPosition;

        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        // A group long-press is passed on with childPosition -1, the marker that deleteBookmark
        // and removeBookmarks read as "whole book".
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            groupPosition=ExpandableListView.getPackedPositionGroup(info.packedPosition);
            childPosition=ExpandableListView.getPackedPositionChild(info.packedPosition);
        }
        else {
            groupPosition=ExpandableListView.getPackedPositionGroup(info.packedPosition);
            childPosition=-1;
        }

        switch (item.getItemId()) {
            case MENU_GOTO:
                // Go to is offered only on children, so childPosition is a real index on this
                // path.
                clickBookmarkItem(groupPosition,childPosition);
                return true;
            case MENU_DELETE:
                deleteBookmark(groupPosition,childPosition);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * By-date tap handler: position indexes groupList directly. It navigates only when book,
     * chapter and verse are all positive; for a row with chapter 0 the tap does nothing.
     */
    void clickBookmarkItem(int groupPosition) {
        BookmarkInfo info = groupList.get(groupPosition);
        if (info.bookId>0&&info.chapterId>0&&info.verseId>0) {
            Intent intent = new Intent();
            intent.putExtra("book", info.bookId);
            intent.putExtra("chapter", info.chapterId);
            intent.putExtra("verse", info.verseId);
            intent.putExtra("bibleCode", info.bibleCode);
            // Result code 100 plus the four extras form the reply the calling screen reads to jump
            // to the verse.
            setResult(100, intent);
            finish();
        }
    }

    /**
     * By-book counterpart that picks the bookmark from childList, using the same positivity check
     * and the same result.
     */
    void clickBookmarkItem(int groupPosition, int childPosition) {
        BookmarkInfo info = childList.get(groupPosition).get(childPosition);
        if (info.bookId>0&&info.chapterId>0&&info.verseId>0) {
            Intent intent = new Intent();
            intent.putExtra("book", info.bookId);
            intent.putExtra("chapter", info.chapterId);
            intent.putExtra("verse", info.verseId);
            intent.putExtra("bibleCode", info.bibleCode);
            setResult(100, intent);
            finish();
        }
    }

    /**
     * A whole book (childPosition < 0) is deleted only after an OK in a confirmation dialog, since
     * it removes many rows; a single child is removed at once. activity is captured so the
     * listener can reach the outer instance.
     */
    void deleteBookmark(final int groupPosition,final int childPosition) {
        final BookmarksActivity activity=this;

        AlertDialog.Builder alertDlg;

        if (childPosition<0) {
            alertDlg = new AlertDialog.Builder(this);
            alertDlg.setCancelable(true);
            alertDlg.setTitle(R.string.delete_bookmark_title);
            alertDlg.setMessage(R.string.delete_bookmark_content);

            alertDlg.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.removeBookmarks(groupPosition,childPosition);
                        }
                    }
            );
            alertDlg.setNegativeButton(android.R.string.cancel, null);
            alertDlg.show();
        }
        else {
            activity.removeBookmarks(groupPosition,childPosition);
        }
    }

    /**
     * Swipe path for by-date mode. It drops the item from the shared list, deletes its row by id,
     * then tells the adapter what changed.
     */
    void deleteBookmark(int index) {
        SQLiteDatabase  db;
        BookmarkInfo info = groupList.remove(index);

        db = NotesActivity.getNoteDatabase(this);
        try {
            db.execSQL("delete from bookmark where id = ?",
                    new Object[]{info.id});
        }
        catch ( Throwable e ) {
            Log.e(getClass().getName(), "delete from bookmark where id = ? " + index, e);
        }
        finally {
            DBUtil.closeDatabase(db);
        }

        RecyclerView recyclerView=findViewById(R.id.bookmark_recyclerview);

        recyclerView.getAdapter().notifyItemRemoved(index);
        // The rebind is needed because each row's click position is stored as a view tag at bind
        // time. For example, after removing index 2 of 5, the rows that moved up would still carry
        // tags 3 and 4 without it.
        recyclerView.getAdapter().notifyItemRangeChanged(0, groupList.size());
    }

    /**
     * By-book delete. With childPosition < 0, every row of that book is deleted, across all bible
     * codes, by book_id. Otherwise one row is deleted by id, and the group is dropped when it
     * becomes empty.
     */
    void removeBookmarks(int groupPosition,int childPosition) {
        SQLiteDatabase    db;
        BookmarkInfo info;

        if (childPosition<0) {
            info = groupList.get(groupPosition);
        }
        else {
            info = childList.get(groupPosition).get(childPosition);
        }

        db = NotesActivity.getNoteDatabase(this);
        try {
            if (childPosition<0) {
                db.execSQL("delete from bookmark where book_id = ?",
                        new Object[]{info.bookId});
                // Both lists are removed at the same index so that groupList and childList stay
                // aligned for the adapter.
                childList.remove(groupPosition);
                groupList.remove(groupPosition);
            }
            else {
                db.execSQL("delete from bookmark where id = ?",
                        new Object[]{info.id});
                childList.get(groupPosition).remove(childPosition);
                if (childList.get(groupPosition).isEmpty()) {
                    childList.remove(groupPosition);
                    groupList.remove(groupPosition);
                }
            }
        }
        catch ( Exception ex ) {
            Log.e("jalbeza", "delete bookmark:"+groupPosition+" "+childPosition, ex);
        }
        finally {
            DBUtil.closeDatabase(db);
        }
        // Refreshes the expandable list from the changed lists; the cast assumes the by-book
        // adapter is installed, which is the only mode that reaches here.
        ExpandableListView expandableListView = findViewById(R.id.bookmark_listview);
        ((BookmarkAdapter)expandableListView.getExpandableListAdapter()).notifyDataSetChanged();
    }

    /**
     * Flips the stored layout preference and rebuilds the screen; apply updates the in-memory
     * preferences at once, so initBookmark already reads the new value.
     */
    void changeMode(Context context) {
        boolean byDate;

        SharedPreferences settings=context.getSharedPreferences(
                "BIBLE",Context.MODE_PRIVATE);
        byDate=settings.getBoolean("bookmark_by_date",false);
        SharedPreferences.Editor editor=settings.edit();
        if (byDate) {
            editor.putBoolean("bookmark_by_date",false);
        }
        else {
            editor.putBoolean("bookmark_by_date",true);
        }
        editor.apply();

        initBookmark(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        // Sort toggle with id 0, always shown in the action bar; its own listener calls
        // changeMode, and returning false lets the click also reach onOptionsItemSelected, which
        // ignores id 0.
        MenuItem item=menu.add(0,0,0,"");
        item.setIcon(android.R.drawable.ic_menu_sort_by_size);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                changeMode(BookmarksActivity.this);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The back item comes from the inflated menu_setting resource and simply closes the screen
        // with no result.
        if (id == R.id.back) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One bookmark row. The no-argument constructor is filled field by field in initBookmark; the
     * four-argument one is used by getBookmarkList. color is written after a '#' as an HTML
     * background colour.
     */
    public static class BookmarkInfo {
        int id;
        int bookId;
        int chapterId;
        int verseId;
        String bibleCode;
        String bookName;
        String content;
        String color;

        public BookmarkInfo() {}

        public BookmarkInfo(int bookId,int chapterId, int verseId,String bibleCode) {
            this.bookId=bookId;
            this.chapterId=chapterId;
            this.verseId=verseId;
            this.bibleCode=bibleCode;
        }
    }

    /**
     * Swipe handling for the by-date RecyclerView: a swipe toward the start deletes the item, and
     * a grey strip with a delete icon is drawn behind the sliding row.
     */
    class SwipeCallback extends ItemTouchHelper.SimpleCallback {
        SwipeCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            // Returning false rejects every move, so drag reordering is never applied.
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // Get the index corresponding to the selected position
            int position = viewHolder.getAbsoluteAdapterPosition();

            // Matches the only swipe direction configured in initBookmark; position is read before
            // deletion shifts the list.
            if (direction==ItemTouchHelper.START) {
                deleteBookmark(position);
            }
        }

        @Override
        public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
            // Draws only during a swipe and only when dX < 0, meaning the row is sliding toward
            // the left, then lets super move the row itself.
            if (actionState==ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                float height = (float) itemView.getBottom() - itemView.getTop();
                // The icon is a square one third of the row height. For a 90 px row, width is 30
                // and the icon spans right-60 to right-30, and top+30 to bottom-30.
                float width = height / 3;

                if (dX < 0) {
                    Paint paint = new Paint();
                    paint.setColor(Color.LTGRAY);
                    // The grey background runs from the row's moving right edge (right + dX) to
                    // its original right edge, so it widens as the swipe goes on.
                    RectF background = new RectF((float) itemView.getRight() + dX,
                            (float) itemView.getTop(), (float) itemView.getRight(),
                            (float) itemView.getBottom());
                    canvas.drawRect(background, paint);
                    Bitmap  bitmap=BitmapFactory.decodeResource(getResources(),
                            R.drawable.delete);
                    RectF   destRect=new RectF((float) itemView.getRight() - 2 * width,
                            (float) itemView.getTop() + width, (float) itemView.getRight() - width,
                            (float) itemView.getBottom() - width);
                    canvas.drawBitmap(bitmap,null,destRect,paint);
                }
            }
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Flat adapter for by-date mode. It renders each bookmark as HTML and reports taps through
     * OnItemClickListener with the position stored in the row's tag.
     */
    static class BookmarkRecyclerViewAdapter extends RecyclerView.Adapter<VerseTextViewHolder>
            implements View.OnClickListener {
        private final List<BookmarkInfo>          bookmarkList;
        private final Context                     mContext;
        private       OnItemClickListener         mOnItemClickListener;

        public BookmarkRecyclerViewAdapter(Context application, List<BookmarkInfo> list) {
            mContext = application;
            bookmarkList = list;
        }

        @Override
        public VerseTextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view=LayoutInflater.from(mContext).inflate(R.layout.bookmark_item_layout,
                    parent,false);
            // One click handler, this adapter, is shared by every row; onClick tells rows apart by
            // the tag set in onBindViewHolder.
            view.setOnClickListener(this);
            return new VerseTextViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VerseTextViewHolder holder, int position) {
            BookmarkInfo bookmarkInfo = bookmarkList.get(position);
            String strTitle = "";
            // The title is "chapter:verse", for example "3:16", only when both are positive;
            // otherwise only the book name is shown.
            if (bookmarkInfo.chapterId>0&&bookmarkInfo.verseId>0) {
                strTitle=bookmarkInfo.chapterId+":"+bookmarkInfo.verseId;
            }
            String content=mContext.getResources().getString(R.string.swipe_left_toast);

            // A row with chapterId 0 shows the swipe-left hint instead of its text, and that hint
            // is written back into the shared BookmarkInfo object.
            bookmarkInfo.content=bookmarkInfo.chapterId==0?content:bookmarkInfo.content;
            // The markup is a heading of book name and reference, then the content in a span whose
            // background is the stored colour after '#'. Html.fromHtml turns it into styled text.
            String    strHtml="<h2>" + bookmarkInfo.bookName + " " + strTitle+ "</h2>\n" +
                    "<span style='background-color:#" + bookmarkInfo.color+";'>"+
                    bookmarkInfo.content+"</span>";
            // The tag records the bind-time position, which onClick hands to the listener, so it
            // must be refreshed whenever positions shift.
            holder.itemView.setTag(position);
            holder.mTextView.setText(Html.fromHtml(strHtml));
        }

        @Override
        public int getItemCount() {
            return bookmarkList.size();
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped until setOnItemClickListener has been called.
            if (mOnItemClickListener!=null) {
                //注意这里使用getTag方法获取position
                mOnItemClickListener.onItemClick(v,(int)v.getTag());
            }
        }

        public interface OnItemClickListener {
            void onItemClick(View view,int position);
        }

        /**
         * Only one listener is kept; a later call replaces the earlier one.
         */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.mOnItemClickListener=listener;
        }
    }
}
