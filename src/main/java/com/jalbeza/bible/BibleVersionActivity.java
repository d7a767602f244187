/*
 * Lists the bible versions grouped by language in an expandable list. It reacts to local
 * broadcasts about version refreshes, chapter selection and downloads. groupArray and childArray
 * are filled from AudioLink, handed to CatalogAdapter, and refilled in place when a refresh
 * succeeds. The receiver is registered in onStart and removed in onStop, so updates arrive only
 * while the screen is visible. The "index" extra names the bible slot being chosen; for slot 0 the
 * delete item is removed from the menu.
 */
package com.jalbeza.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

/**
 * List all version of bible, can choose one as second language to compare
 */
public class BibleVersionActivity extends BaseActivity {

    List<BookItem> groupArray = new ArrayList<>();
    List<List<BookItem>> childArray = new ArrayList<>();
    private int bibleIndex;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bible_version);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(R.string.select_bible_version);

        //load ads via AdFragment
        SharedPreferences preferences = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // When the billing flag is set, the rewarded interstitial is skipped; otherwise the ads
        // class is invoked by its name.
        boolean billing = preferences.getBoolean("billing", false);
        if (!billing) {
            Util.invokeStaticMethod("loadRewardedInterstitial", "com.jalbeza.adsmodule.AdFragment", new Class[]{Context.class}, new Object[]{this});
        }

        Intent intent = getIntent();
        bibleIndex = intent.getIntExtra("index", 0);
        initBibleList();
        initBibleListUI();
    }

    void handleBroadcast(Intent intent) {
        // A version-refresh reply always dismisses the progress HUD shown by refreshBibleVersion.
        // It then either shows the error, or reloads the config and redraws the list.
        if (intent.getAction().equals("com.jalbeza.bible.version")) {
            KProgressHUD.dismissStatic(this);
            String error = intent.getStringExtra("error");
            // Both a null error and an empty error count as success.
            if (error != null && error.length() > 0) {
                Snackbar.make(
                        Util.getActivityRootView(this), error, Snackbar.LENGTH_LONG
                ).show();
            } else {
                AudioLink.initBibleConfig(this);
                initBibleList();
                ExpandableListView bibleList = findViewById(R.id.bible_list);

                CatalogAdapter catalogAdapter = (CatalogAdapter) bibleList.getExpandableListAdapter();
                catalogAdapter.notifyDataSetChanged();
            }
            return;
        }
        // An "onSelectChapter" status closes this screen. deleteSecondBible and the back menu item
        // also send this status. Intents with this action must carry a status, because equals is
        // called on it.
        if (intent.getAction().equals("com.jalbeza.audio") && intent.getStringExtra("status").equals("onSelectChapter")) {
            finish();
            return;
        }
        // Download broadcasts carry an Object[]: [0] is a TaskRunner.DOWNLOAD_* code, and [1] is
        // its payload.
        Object[] param = (Object[]) intent.getSerializableExtra("param");
        // Any intent without the param extra stops here. One example is a "com.jalbeza.audio"
        // intent with any status other than "onSelectChapter".
        if (param == null) return;

        int type = (Integer) param[0];

        ExpandableListView bibleList = findViewById(R.id.bible_list);

        CatalogAdapter catalogAdapter = (CatalogAdapter) bibleList.getExpandableListAdapter();

        // Only the button that the adapter last stored as current receives download updates. If
        // there is none, the broadcast is ignored.
        DownloadButton downloadButton = catalogAdapter.currentDownloadButton;
        if (downloadButton == null) return;

        switch (type) {
            case TaskRunner.DOWNLOAD_START:
                downloadButton.startDownload();
                downloadButton.startSpin();

                break;
            case TaskRunner.DOWNLOAD_PROGRESS:
                // DOWNLOAD_PROGRESS carries an Integer count in param[1], which is passed straight
                // to the button.
                int count = (Integer) param[1];
                downloadButton.setDownloadProgress(count);
                break;
            case TaskRunner.DOWNLOAD_ERROR:
                // DOWNLOAD_ERROR carries a Throwable in param[1]. Its message follows the
                // localized prefix and a colon, and the button is then reset.
                Throwable throwable = (Throwable) param[1];
                String msg = getResources().getString(R.string.download_error) + ":" + throwable.getMessage();
                Snackbar.make(this, Util.getActivityRootView(this), msg, Snackbar.LENGTH_SHORT).show();
                downloadButton.reset();
                break;
            case TaskRunner.DOWNLOAD_SUCCESS:
                downloadButton.setDownloadSuccess();
                msg = getResources().getString(R.string.download_success);

                //于是刷新整个书籍列表
                catalogAdapter.notifyDataSetChanged();

                Snackbar.make(this, Util.getActivityRootView(this), msg, Snackbar.LENGTH_SHORT).show();
                break;
            case TaskRunner.DOWNLOAD_FILE_EXIST:
                // When the file already exists, the spinner is stopped and the download progress
                // is left untouched.
                downloadButton.stopSpin();
                msg = getResources().getString(R.string.file_downloaded_toast);
                Snackbar.make(this, Util.getActivityRootView(this), msg, Snackbar.LENGTH_SHORT).show();
                break;
            case TaskRunner.DOWNLOAD_FINISH:
                //just stop spin
                downloadButton.stopSpin();
                break;
        }
    }

    /**
     * Clears and refills the existing lists instead of replacing them, so the fields keep pointing
     * at the lists given to CatalogAdapter. With NEED_ENGLISH only the first language group is
     * kept, while every child list is still added.
     */
    void initBibleList() {
        groupArray.clear();
        childArray.clear();
        if (Util.getBoolConfigValue("NEED_ENGLISH")) {
            groupArray.add(AudioLink.languageList.get(0));
        } else {
            groupArray.addAll(AudioLink.languageList);
        }
        childArray.addAll(AudioLink.bibleList);
    }

    void initBibleListUI() {
        ExpandableListView biblelist = findViewById(R.id.bible_list);
        biblelist.setGroupIndicator(null);
        CatalogAdapter catalogAdapter = new CatalogAdapter(this, groupArray, childArray);
        biblelist.setAdapter(catalogAdapter);

        Intent intent = getIntent();
        // Reads the same "index" extra as onCreate and passes it to the adapter.
        int index = intent.getIntExtra("index", 0);
        catalogAdapter.bibleIndex = index;

        // Each group is expanded only if its BookItem reports itself as expanded.
        for (int i = 0; i < groupArray.size(); i++) {
            BookItem item = groupArray.get(i);
            if (item.isExpanded()) {
                biblelist.expandGroup(i);
            }
        }
    }

    /**
     * Listens on the local broadcast manager for three actions: database downloads, audio status
     * and version-refresh results.
     */
    void beginReceiveBroadcast() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalbeza.database.download");
        intentFilter.addAction("com.jalbeza.audio");
        intentFilter.addAction("com.jalbeza.bible.version");
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * delete second language
     */
    void deleteSecondBible() {
        SharedPreferences preferences = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removing the key clears the second bible. The screen then closes and announces the same
        // "onSelectChapter" status as the back item.
        editor.remove("second_bible_code");
        editor.apply();

        finish();

        Intent intent = new Intent();
        intent.setAction("com.jalbeza.audio");
        intent.putExtra("status", "onSelectChapter");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void refreshBibleVersion() {
        // The HUD stays up until the "com.jalbeza.bible.version" reply arrives in handleBroadcast.
        KProgressHUD.showOnUniThread(this);
        AudioLink.crawlBibleVersion(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        beginReceiveBroadcast();
    }


    @Override
    protected void onStop() {
        //unregister the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_bible_version, menu);

        // Slot 0 gets no delete item, so the item appears only for other slots.
        if (bibleIndex == 0) {
            menu.removeItem(R.id.delete_bible);
        }

        // With a remote config, a refresh icon with item id 0 is added. Its listener returns
        // false, so the click also reaches onOptionsItemSelected, where id 0 matches neither
        // branch.
        if (Util.getBoolConfigValue("CONFIG_FILE_REMOTE")) {
            MenuItem downloadMenuItem = menu.add(0, 0, 0, "");
            downloadMenuItem.setIcon(R.drawable.refresh);
            downloadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            downloadMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    refreshBibleVersion();
                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Back finishes the screen and sends the same "onSelectChapter" status used by
        // deleteSecondBible.
        if (id == R.id.back) {
            finish();
            Intent intent = new Intent();
            intent.setAction("com.jalbeza.audio");
            intent.putExtra("status", "onSelectChapter");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return true;
        } else if (id == R.id.delete_bible) {
            deleteSecondBible();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
