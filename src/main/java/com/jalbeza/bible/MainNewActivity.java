/*
 * Hosts the main reading screen: it sets up the toolbar, a navigation drawer holding an expandable
 * catalog of books grouped by testament, the options menu, and the ad area. Menu handlers open
 * other activities through four result launchers whose callbacks reload verses through the
 * VerseManager, refresh UI settings or jump to a chosen verse. The "BIBLE" SharedPreferences keys
 * first_bible_code and second_bible_code drive the catalog, the text-to-speech check and the
 * version swap actions. Version changes set needReloadCatalog, and the catalog is rebuilt only the
 * next time the drawer opens. onCreate builds the catalog before creating the VerseManager,
 * onStart shows ads and runs the network and speech checks, and onPause removes ads.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.BookItem;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.setting.BibleSettingActivity;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.setting.VoiceSettingActivity;
import com.jalbeza.user.UserActivity;
import com.jalbeza.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainNewActivity extends BaseActivity {

    /**
     * Assigned only in onCreate, so it points at the most recently created instance of this
     * activity.
     */
    public static MainNewActivity app;

    /**
     * Created at the end of onCreate; the launcher callbacks and the bible remove and switch
     * methods dereference it, so they rely on onCreate having completed.
     */
    private VerseManager verseManager;

    /**
     * Set by every action that may change the selected bibles; onDrawerOpened rebuilds the catalog
     * only while this is true and then clears it, so repeated changes cost one rebuild.
     */
    boolean needReloadCatalog = false;

    /**
     * Shared by search, view history and bookmarks, so a result from any of them navigates to a
     * verse. A result with no data or no extras does nothing, and a missing int extra reads as 0
     * through Bundle.getInt.
     */
    ActivityResultLauncher searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent intent = result.getData();
                    if (intent != null && intent.getExtras() != null) {
                        int bookId = intent.getExtras().getInt("book");
                        int chapter = intent.getExtras().getInt("chapter");
                        int verseId = intent.getExtras().getInt("verse");
                        String bibleCode = intent.getExtras().getString("bibleCode");

                        // The scroll target goes into VerseManager's static fields before
                        // selectChapter runs, so the chapter load that follows can find the verse
                        // to scroll to.
                        VerseManager.needScrollVerseId = verseId;
                        VerseManager.needScrollBibleCode = bibleCode;
                        VerseManager.selectChapter(getApplicationContext(), bookId, chapter);
                    }
                }
            });

    /**
     * Used by both the version picker and the bible setting screen. Verses are reloaded only when
     * the result code equals 1111, but the catalog is marked stale on every return, including a
     * cancel.
     */
    ActivityResultLauncher bibleVersionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == 1111) {
                        verseManager.reloadVerse(getApplicationContext());
                    }
                    needReloadCatalog = true;
                }
            });

    /**
     * Any return from the font and color screen, even a cancel, reapplies the display settings.
     */
    ActivityResultLauncher fontColorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    verseManager.updateUISetting();
                }
            });

    /**
     * The voice settings screen always triggers a verse reload and marks the catalog stale,
     * whatever the result code.
     */
    ActivityResultLauncher speakLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    verseManager.reloadVerse(getApplicationContext());
                    needReloadCatalog = true;
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        // The static reference is set before the AudioLink and AudioUtil setup, and that setup
        // precedes makeCatalog because initCatalog reads bible data from AudioLink.
        MainNewActivity.app = this;

        AudioLink.initBilling(this);
        AudioLink.initBibleConfig(this);
        AudioUtil.initConfig(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on

        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(" ");
        toolbar.setSubtitle(" ");
        setSupportActionBar(toolbar);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer);
        // The toggle links the toolbar icon to the drawer. On open it rebuilds the catalog when
        // flagged and hides the ad; on close makeAds runs again, which re-checks the purchase
        // flags before showing anything.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_string, R.string.close_string) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (needReloadCatalog) {
                    ArrayList<BookItem> groupArray = new ArrayList<>();
                    ArrayList<List<BookItem>> childArray = new ArrayList<>();
                    // Fresh lists are filled and then handed to the existing adapter, so the
                    // adapter and its child click listener from initCatalogUI are kept rather than
                    // replaced.
                    buildCatalog(groupArray, childArray);

                    ExpandableListView catalogList = drawerView.findViewById(R.id.menu_list);
                    // The cast relies on initCatalogUI having installed a CatalogAdapter on this
                    // list, which makeCatalog does during onCreate.
                    CatalogAdapter adapter = (CatalogAdapter) catalogList.getExpandableListAdapter();
                    adapter.setGroupArray(groupArray);
                    adapter.setChildArray(childArray);
                    adapter.notifyDataSetChanged();

                    needReloadCatalog = false;
                }
                removeAds();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                makeAds();
            }
        };
        // for menu icon display
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // syncState runs after the listener is added so the toolbar icon matches the drawer's
        // current open or closed state.
        drawerToggle.syncState();

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        };
        // Clicking either of the first two child views of the toolbar also opens the drawer; this
        // needs the toolbar to already hold at least two children at this point.
        int maxCount = 2;
        for (int i = 0; i < maxCount; i++) {
            toolbar.getChildAt(i).setOnClickListener(clickListener);
        }

        // The version label reads "V" plus versionName; if the lookup throws, the label keeps its
        // layout text.
        try {
            TextView appVersion = findViewById(R.id.tvVersion);
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            appVersion.setText("V" + versionName);
        }
        catch (Exception e) {
            // ignore
        }

        Util.isInstallFromGooglePlay(this);

        makeCatalog();

        verseManager = new VerseManager(this);
        // The receiver is registered with this VerseManager here and unregistered in onDestroy
        // only when no audio is playing.
        BroadcastManager.getInstance(this, verseManager).registerReceiver(this);
    }

    /**
     * A stored purchase flag or a server-side removal flag wins over everything: the existing ad
     * fragment is removed and nothing is built. Otherwise, unless the NO_ADS build flag is set,
     * buildAds is called by name through Util with this activity and the container id, so this
     * class holds no compile-time reference to the ads class.
     */
    void makeAds() {
        SharedPreferences prefs = getSharedPreferences("BIBLE", MODE_PRIVATE);

        boolean serverEraseAds = prefs.getBoolean("server_erase_ads", false);
        boolean billing = prefs.getBoolean("billing", false);
        if (billing || serverEraseAds) {
            removeAds();
            return;
        }

        if (!Util.getBoolConfigValue("NO_ADS")) {
            Util.invokeStaticMethod("buildAds", "com.jalbeza.adsmodule.AdsUtil",
                    new Class[]{ FragmentActivity.class, Integer.class }, new Object[]{
                            this, R.id.ads_layout
                    });
        }
    }

    /**
     * Looks the ad up by the tag "adFragmentTag" and removes it; when no such fragment exists this
     * is a no-op, so the drawer, onPause and makeAds can all call it freely.
     */
    void removeAds() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.findFragmentByTag("adFragmentTag");
        if (fragment != null) {
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    /**
     * A bible counts as speech-based when it has neither an audio array nor an audio URL, or when
     * it has a locale. The first bible is checked first and the second only if the first does not
     * qualify. Example: first has an audio URL and no locale, second has a locale, so
     * SpeakPlayService.bibleCode becomes the second code. When neither qualifies, nothing is
     * changed.
     */
    void checkTTS() {
        boolean isTTS = false;

        String bibleCode = null;
        SharedPreferences prefs = getSharedPreferences("BIBLE", MODE_PRIVATE);
        bibleCode = prefs.getString("first_bible_code", null);
        BookItem bookItem = AudioLink.bibleMap.get(bibleCode);
        if (bookItem != null) {
            if ((bookItem.getAudioArray() == null && bookItem.getAudioUrl()==null) || (bookItem.getLocale() != null)) {
                isTTS = true;
            }
        }
        if (!isTTS) {
            bibleCode = prefs.getString("second_bible_code", null);
            if (bibleCode != null) {
                bookItem = AudioLink.bibleMap.get(bibleCode);
                if (bookItem != null) {
                    if ((bookItem.getAudioArray() == null && bookItem.getAudioUrl()==null) || (bookItem.getLocale() != null)) {
                        isTTS = true;
                    }
                }
            }
        }

        // bibleCode may hold the second code even when nothing qualified, so it is only published
        // inside this branch.
        if (isTTS) {
            SpeakPlayService.bibleCode = bibleCode;
            // support TTS, init parameter
            SpeakPlayService.setSpeedAndPitch(this);
        }
    }

    /**
     * Runs on its own thread because the DNS lookup and isReachable block, the latter for up to 30
     * s. An unreachable host or any exception sends a local "com.jalbeza.audio" broadcast with
     * status onError. It runs on every onStart, so each start spawns a new thread.
     */
    void checkNetwork() {
        new Thread() {
            public void run() {
                try {
                    InetAddress address = InetAddress.getByName("android.app-host.example");
                    // A reply within 30000 ms ends the thread quietly; a timeout falls through to
                    // the error broadcast just like an exception does.
                    if (address.isReachable(30000))
                        return;
                }
                catch (Exception e) {
                    Log.e("BibleApp", "network unreachable!", e);
                }

                Intent iNetworkError = new Intent();
                iNetworkError.setAction("com.jalbeza.audio");
                iNetworkError.putExtra("status", "onError");
                iNetworkError.putExtra("errorMessage", "network error, please check network!");
                // LocalBroadcastManager delivers only to receivers inside this app process that
                // listen for the same action string.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(iNetworkError);
            }
        }.start();
    }

    /**
     * Runs once from onCreate and creates the adapter; later refreshes go through onDrawerOpened,
     * which fills new lists into that same adapter.
     */
    void makeCatalog() {
        // init catalog UI
        List<BookItem> groupArray = new ArrayList<>();
        List<List<BookItem>> childArray = new ArrayList<>();

        buildCatalog(groupArray, childArray);

        initCatalogUI(groupArray, childArray);
    }

    /**
     * Both lists are filled in place, so callers pass empty mutable lists. The static initCatalog
     * on AudioUtil is tried first by name; when that call reports false, the local initCatalog
     * fills the lists instead.
     */
    void buildCatalog(List<BookItem>groupArray, List<List<BookItem>> childArray) {
        if (!Util.invokeStaticBooleanMethod("initCatalog", AudioUtil.class, new Class[]{Context.class, List.class, List.class},
                new Object[]{this, groupArray, childArray})) {
            initCatalog(this, groupArray, childArray);
        }
    }

    void initCatalogUI(List<BookItem>groupArray, List<List<BookItem>> childArray) {
        ExpandableListView catalogList = findViewById(R.id.menu_list);
        // A null group indicator hides the default expand arrow on the testament rows.
        catalogList.setGroupIndicator(null);
        final CatalogAdapter adapter = new CatalogAdapter(this, groupArray, childArray);
        catalogList.setAdapter(adapter);

        ImageButton btnChangeFontSize = findViewById(R.id.ib_catalog_font_size);
        btnChangeFontSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer sizeList[] = new Integer[]{16, 22, 28};
                List<Integer> sizeArray = Arrays.asList(sizeList);
                List<Integer> fontSizeList = new ArrayList<>(sizeArray);

                SharedPreferences prefs = getSharedPreferences("BIBLE", MODE_PRIVATE);
                // The size steps by 6 and wraps: 16 becomes 22, 22 becomes 28, and 28 becomes 34,
                // which exceeds 28 and resets to 16. A stored value off that cycle, such as 20,
                // goes to 26 and then wraps to 16.
                int currentSize = prefs.getInt("catalog_font_size", 16);
                int newSize = currentSize + 6;
                if (newSize > 28) {
                    newSize = 16;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("catalog_font_size", newSize);
                editor.apply();
                // The size is stored before the redraw is requested, so the adapter reads the new
                // value when the rows are redrawn.
                adapter.notifyDataSetChanged();
            }
        });

        // Only book rows toggle. Expanding inserts a copy of the book as a chapter row right
        // after it, and collapsing removes the row at childPosition + 1. This relies on that row
        // being the inserted copy, so nothing else may be placed between a book and its expansion.
        catalogList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(final ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                CatalogAdapter adapter = (CatalogAdapter) parent.getExpandableListAdapter();
                BookItem item = (BookItem) adapter.getChild(groupPosition, childPosition);
                int itemType = item.getItemType();
                // Chapter rows and any other non-book rows pass through untouched, letting their
                // own views handle the tap.
                if (itemType != BookItem.TYPE_BOOK_ITEM)
                    return false;

                List<BookItem> childList = adapter.getChildArray().get(groupPosition);
                if (item.isExpanded()) {
                    childList.remove(childPosition+1);
                }
                else {
                    // The chapter row is a copy of the book item with its type changed, so it
                    // carries the same id and chapter count while the book row keeps its own type
                    // and expanded flag.
                    BookItem newItem = new BookItem(item);
                    newItem.setItemType(BookItem.TYPE_CHAPTER);
                    childList.add(childPosition+1, newItem);
                    // The scroll is posted so it runs after the list has laid out the inserted
                    // row; it moves 80 pixels over 300 ms to bring the chapter row into view.
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            parent.smoothScrollBy(80, 300);
                        }
                    });
                }
                // The flag flips after the list edit, so the next tap on this book takes the
                // opposite branch and removes exactly the row it added.
                item.setExpanded(! item.isExpanded());
                adapter.notifyDataSetChanged();

                return false;
            }
        });
    }

    /**
     * Visibility is recomputed each time the menu is prepared: the full version item follows
     * HAS_PAID, the purchase item appears only when AudioLink.billingList is non-null and
     * non-empty, the bible setting follows MENU_BIBLE_SETTING, and both speech items follow
     * HAS_TTS, while privacy policy and bible version are always shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Util.getBoolConfigValue("HAS_PAID")) {
            menu.findItem(R.id.menu_full).setVisible(true);
        }
        else {
            menu.findItem(R.id.menu_full).setVisible(false);
        }

        menu.findItem(R.id.privacy_policy).setVisible(true);

        if (AudioLink.billingList != null && AudioLink.billingList.size() > 0) {
            menu.findItem(R.id.menu_iap).setVisible(true);
        }
        else {
            menu.findItem(R.id.menu_iap).setVisible(false);
        }

        if (Util.getBoolConfigValue("MENU_BIBLE_SETTING")) {
            menu.findItem(R.id.menu_bible_setting).setVisible(true);
        }
        else {
            menu.findItem(R.id.menu_bible_setting).setVisible(false);
        }

        menu.findItem(R.id.navigation_bible_version).setVisible(true);

        if (!Util.getBoolConfigValue("HAS_TTS")) {
            menu.findItem(R.id.menu_audio_setting).setVisible(false);
            menu.findItem(R.id.menu_tts_setting).setVisible(false);
        } else {
            menu.findItem(R.id.menu_audio_setting).setVisible(true);
            menu.findItem(R.id.menu_tts_setting).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * MENU_JSON names an assets file holding a JSON array of objects with order, title, method and
     * action. Example: {"order":5,"title":"X","method":"foo","action":"always"} adds item X at
     * order 5, always shown in the bar, whose click calls AudioUtil.foo with this activity. A
     * missing action falls back to showing the item only if there is room.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_toolbar_menu, menu);

        // create user JSON menu
        Object menuJson = Util.getBuildConfigValue("MENU_JSON");
        if (menuJson != null) {
            String jsonFile = menuJson.toString();
            String content = Util.getTextFromAssetsFile(this, jsonFile, "utf-8");
            // parse json
            try {
                JSONArray menuArray = new JSONArray(content);
                // A parse failure at any entry logs the file name and stops the loop; items added
                // before it stay in the menu.
                for (int i=0; i<menuArray.length(); ++i) {
                    JSONObject jsonObj = menuArray.getJSONObject(i);
                    int order = jsonObj.optInt("order", 0);
                    String title = jsonObj.optString("title");
                    final String method = jsonObj.optString("method");
                    // These items get Menu.NONE as their id, so when their listener returns false
                    // and the click reaches onOptionsItemSelected, no case of its switch matches.
                    MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, order, title);
                    String action = jsonObj.optString("action");
                    if ("always".equalsIgnoreCase(action)) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    else {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Util.invokeStaticMethod(method, AudioUtil.class, new Class[]{Activity.class}, new Object[]{MainNewActivity.this });
                            return false;
                        }
                    });
                }
            }
            catch (Exception e) {
                Log.e("BibleApp", jsonFile, e);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each branch delegates to a click method; the super call still runs for every item,
        // including those handled here.
        switch (menuItem.getItemId()) {
            case R.id.navigation_search:
                clickSearch();
                break;
            case R.id.menu_account:
                clickAccount();
                break;
            case R.id.menu_view_history:
                clickViewHistory();
                break;
            case R.id.navigation_previous:
                VerseManager.goPrevious(this);
                break;
            case R.id.navigation_next:
                VerseManager.goNext(this);
                break;
            case R.id.navigation_bible_version:
                clickBibleVersion(menuItem);
                break;
            case R.id.menu_bookmark:
                clickBookmarks();
                break;
            case R.id.menu_note:
                clickNotes();
                break;
            case R.id.menu_tts_setting:
                clickEngineSetting();
                break;
            case R.id.menu_audio_setting:
                clickSpeakSetting();
                break;
            case R.id.menu_rate:
                clickRate();
                break;
            case R.id.menu_feedback:
                clickEmail();
                break;
            case R.id.privacy_policy:
                clickPrivacyPolicy();
                break;
            case R.id.menu_full:
                clickAdFree();
                break;
            case R.id.menu_iap:
                clickIAP();
                break;
            case R.id.menu_bible_setting:
                clickBibleSetting();
                break;
            case R.id.menu_background:
                clickFontColorSetting();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * When the configured store URL contains "amazon.com" after its first character, the amzn
     * scheme is used, otherwise the market scheme. If no app handles that URI, the fallback opens
     * the configured URL with %PACKAGE_NAME% replaced by this package name, or the web store page
     * when no URL is configured.
     */
    void clickRate() {
        String storeUrl = (String) Util.getBuildConfigValue("APP_STORE_URL");
        try {
            Uri storeUri = null;
            if (storeUrl != null && storeUrl.indexOf("amazon.com") > 0) {
                storeUri = Uri.parse("amzn://apps/android?p=" + getPackageName());
            } else {

                storeUri = Uri.parse("market://details?id=" + getPackageName());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {

            Uri storeUri = null;
            if (storeUrl != null) {
                // replaceAll treats its first argument as a regular expression; the percent signs
                // and letters here have no special meaning, so it acts as a plain text
                // replacement.
                storeUri = Uri.parse(storeUrl.replaceAll("%PACKAGE_NAME%", getPackageName()));
            } else {
                storeUri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
            startActivity(intent);
        }
    }

    public void clickSearch() {
        Intent i = new Intent(this, SearchActivity.class);
        searchLauncher.launch(i);
    }

    void clickAccount() {
        UserActivity.getUserFromServer(this);
    }

    void clickViewHistory() {
        Intent i = new Intent(this, ViewHistoryActivity.class);
        // History uses the search launcher, so picking an entry there jumps to its verse just like
        // a search result.
        searchLauncher.launch(i);
    }

    public void clickNotes() {
        Intent i = new Intent(this, NotesActivity.class);
        // Notes is started without a launcher, so anything it returns is ignored.
        startActivity(i);
    }

    public void clickBookmarks() {
        Intent i = new Intent(this, BookmarksActivity.class);
        searchLauncher.launch(i);
    }

    /**
     * When NEED_ENGLISH or HAS_THIRD_BIBLE is set, the full bible setting screen opens instead of
     * the dialog. Otherwise the six dialog entries map to: 0 and 1 pick the first or second bible,
     * 2 and 3 remove one, 4 swaps them, and 5 (cancel) matches no branch and only closes the
     * dialog.
     */
    public void clickBibleVersion(MenuItem item) {
        boolean needEnglish = Util.getBoolConfigValue("NEED_ENGLISH");
        boolean hasThirdBible = Util.getBoolConfigValue("HAS_THIRD_BIBLE");
        if (needEnglish || hasThirdBible) {
            clickBibleSetting();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_bible_version);
            String[] titleArray = new String[6];
            titleArray[0] = getResources().getString(R.string.first_bible);
            titleArray[1] = getResources().getString(R.string.second_bible);
            titleArray[2] = getResources().getString(R.string.remove_first_bible);
            titleArray[3] = getResources().getString(R.string.remove_second_bible);
            titleArray[4] = getResources().getString(R.string.switch_bible);
            titleArray[5] = getResources().getString(android.R.string.cancel);
            builder.setItems(titleArray, new DialogInterface.OnClickListener() { // define listener
                public void onClick(DialogInterface dialog, int which) {
                    if (which < 2) {
                        selectBibleVersion(which);
                    }
                    else if (which == 2) {
                        removeFirstBible();
                    }
                    else if (which == 3) {
                        removeSecondBible();
                    }
                    else if (which == 4) {
                        switchBibleVersion();
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * The index extra tells the picker which slot to fill, 0 for the first bible and 1 for the
     * second.
     */
    void selectBibleVersion(int position) {
        Intent i = new Intent(this, BibleVersionActivity.class);
        i.putExtra("index",position);
        bibleVersionLauncher.launch(i);
    }

    /**
     * Needs both codes to be set, otherwise it only shows a tip. Example: first A, second B
     * becomes first B with no second. apply updates the in-memory preferences at once, so
     * reloadVerse already sees the new codes.
     */
    private void removeFirstBible() {
        SharedPreferences prefs = getSharedPreferences("BIBLE", MODE_PRIVATE);
        String firstBibleCode = prefs.getString("first_bible_code", null);
        String secondBibleCode = prefs.getString("second_bible_code", null);
        if (firstBibleCode == null || secondBibleCode == null) {
            Snackbar.make(Util.getActivityRootView(this), R.string.switch_bible_tips, Snackbar.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("first_bible_code", secondBibleCode );
        editor.remove("second_bible_code");
        editor.apply();

        verseManager.reloadVerse(this);

        needReloadCatalog = true;
    }

    /**
     * Needs both codes to be set. Example: first A, second B becomes first A with no second; only
     * the second key is actually changed.
     */
    private void removeSecondBible() {
        SharedPreferences prefs = getSharedPreferences("BIBLE", MODE_PRIVATE);
        String firstBibleCode = prefs.getString("first_bible_code", null);
        String secondBibleCode = prefs.getString("second_bible_code", null);
        if (firstBibleCode == null || secondBibleCode == null) {
            Snackbar.make(Util.getActivityRootView(this), R.string.switch_bible_tips, Snackbar.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("first_bible_code", firstBibleCode );
        editor.remove("second_bible_code");
        editor.apply();

        verseManager.reloadVerse(this);

        needReloadCatalog = true;
    }

    /**
     * Needs both codes to be set. Example: first A, second B becomes first B, second A, after
     * which the verses reload and the catalog is marked stale.
     */
    private void switchBibleVersion() {
        SharedPreferences prefs = getSharedPreferences("BIBLE", MODE_PRIVATE);
        String firstBibleCode = prefs.getString("first_bible_code", null);
        String secondBibleCode = prefs.getString("second_bible_code", null);
        if (firstBibleCode == null || secondBibleCode == null) {
            Snackbar.make(Util.getActivityRootView(this), R.string.switch_bible_tips, Snackbar.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("first_bible_code", secondBibleCode );
        editor.putString("second_bible_code", firstBibleCode );
        editor.apply();

        verseManager.reloadVerse(this);

        needReloadCatalog = true;
    }

    void clickInterstitial() {
        Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment", new Class[]{ Context.class, Boolean.class}, new Object[]{this, true});
    }

    void clickFontColorSetting() {
        Intent intent = new Intent(this, FontColorSettingActivity.class);
        fontColorLauncher.launch(intent);
    }

    void clickTest() {
        Intent intent = new Intent(this, TestActivity.class);
        startActivity(intent);
    }

    /**
     * The dialog lists one title per billing entry plus a final cancel. Example: two products give
     * three entries, where 0 and 1 call buy on the billing module by name with that entry's
     * product_id and product_type, and 2 only closes the dialog. The menu shows this item only
     * when the billing list is non-empty.
     */
    void clickIAP() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.iap_title));
        final String[] titleArray = new String[AudioLink.billingList.size()+1];
        for (int i = 0; i<AudioLink.billingList.size(); i++) {
            titleArray[i] = AudioLink.billingList.get(i).get("title");
        }
        titleArray[AudioLink.billingList.size()] = getResources().getString(android.R.string.cancel);
        builder.setItems(titleArray, new DialogInterface.OnClickListener() { // define listener
            public void onClick(DialogInterface dialog, int which) {
                if (which < (titleArray.length-1)) { // last entry is cancel
                    String productId = AudioLink.billingList.get(which).get("product_id");
                    String productType = AudioLink.billingList.get(which).get("product_type");
                    Util.invokeStaticMethod("buy", "com.jalbeza.iabmodule.IABUtil",
                            new Class[]{Activity.class, String.class, String.class},
                            new Object[]{MainNewActivity.this, productId, productType});
                }
            }
        });

        builder.show();
    }

    void clickAdFree() {
        Util.goPaidVersion(this);
    }

    /**
     * Opens the store page of the speech engine with the market scheme, falling back to the web
     * page when no app handles that scheme.
     */
    void clickGoogleSetting() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("market://details?id=com.google.android.tts");
            intent.setData(uri);
            startActivity(intent);
        }
        catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts");
            intent.setData(uri);
            startActivity(intent);
        }
    }


    /**
     * Opens the system text-to-speech settings in a new task; any Throwable, including a missing
     * settings screen, is turned into a snackbar.
     */
    void clickEngineSetting() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable t) {
            Snackbar.make(findViewById(R.id.main_layout), R.string.google_tts_toast, Snackbar.LENGTH_LONG).show();
        }
    }

    void clickSpeakSetting() {

        Intent intent = new Intent(this, VoiceSettingActivity.class);
        speakLauncher.launch(intent);
    }

    void clickBibleSetting() {
        Intent intent = new Intent(this, BibleSettingActivity.class);
        // Shares the version launcher, so returning from the setting screen takes the same reload
        // and catalog refresh path as the version picker.
        bibleVersionLauncher.launch(intent);
    }

    void clickEmail() {
        // The subject comes from a string resource looked up by name, with
        // BuildConfig.EMAIL_SUBJECT used when no such resource exists; the body is empty.
        String subject = Util.getStringByIdName(this, "suggestion_email_subject");
        if (subject == null) {
            subject = BuildConfig.EMAIL_SUBJECT;
        }
        Util.sendEmail(this, "feedback@app-host.example", subject, "");
    }

    void clickPrivacyPolicy() {
        // Any failure while opening the page is logged and shown as a snackbar with the
        // exception's message.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("http://www.app-host.example/bible/privacy_policy.html");
            intent.setData(uri);
            startActivity(intent);
        }
        catch (Throwable t) {
            Log.e("BibleApp", "http://www.app-host.example/bible/privacy_policy.html", t);
            Snackbar.make(getWindow().getDecorView(), "Error:"+t.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    public VerseManager getVerseManager() {
        return verseManager;
    }

    /**
     * Fills the two lists in place: one group per testament and, under each, one book row per book
     * of the first bible. Book ids are the book number array entries when
     * BibleConfig.useBookNumber is set, otherwise index plus 1. Each row's chapter count is the
     * larger of the two bibles' counts, and a second name line is added only when the two bibles'
     * languages differ.
     */
    void initCatalog(Context context, List<BookItem> groupArray, List<List<BookItem>> childArray) {
        SharedPreferences prefs = context.getSharedPreferences("BIBLE", MODE_PRIVATE);
        String firstBibleCode = prefs.getString("first_bible_code", null);
        String secondBibleCode = prefs.getString("second_bible_code", null);

        String lang1 = AudioLink.getLanguage(firstBibleCode);
        String lang2;
        List<String> secondBookNameList = null;

        List<String> firstBookNameList = Arrays.asList(AudioLink.getBookNameArray(firstBibleCode));

        if (secondBibleCode!= null) {
            lang2 = AudioLink.getLanguage(secondBibleCode);
            // Second names are loaded only for a different language, so two bibles in the same
            // language show one name per book; secondBookNameList stays null in that case.
            if (lang2 != null && !lang1.equalsIgnoreCase(lang2)) {
                String[] secondBookNameArray = AudioLink.getBookNameArray(secondBibleCode);
                if (secondBookNameArray != null)
                    secondBookNameList = Arrays.asList(secondBookNameArray);
            }
        }

        int[] chapterCountArray = AudioLink.getChapterCountArray(firstBibleCode);

        int[] secondChapterCountArray = null;
        if (secondBibleCode != null) {
            secondChapterCountArray = AudioLink.getChapterCountArray(secondBibleCode);
        }

        // Ids below this bound go to the first group and the rest to the second. Example without
        // book numbers: index 45 gives id 46 and joins the first group, while index 46 gives id 47
        // and joins the second.
        int oldTestamentCode = 47; // old testament max book code
        if (BibleConfig.useBookNumber) {
            oldTestamentCode = 470;
        }

        int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);

        List<BookItem> oldBookList = new ArrayList<>();
        List<BookItem> newBookList = new ArrayList<>();
        for (int i=0; i<firstBookNameList.size(); i++) {
            int id = 0;
            BookItem bookItem = new BookItem();
            if (BibleConfig.useBookNumber) {
                id = bookNumberArray[i];
                bookItem.setId(id);
            }
            else {
                id = i+1;
                bookItem.setId(id);
            }
            if (secondChapterCountArray == null)
                bookItem.setChapters(chapterCountArray[i]);
            else {
                // A second bible with fewer books counts as 0 chapters past its end, so the first
                // bible's count wins there. Example: 50 against 40 gives 50.
                int secondChapters = i < secondChapterCountArray.length ? secondChapterCountArray[i] : 0;
                bookItem.setChapters(chapterCountArray[i]>secondChapters?chapterCountArray[i]:secondChapters);
            }
            StringBuilder sb = new StringBuilder(firstBookNameList.get(i));
            if (secondBibleCode != null && secondBookNameList != null) {
                if (i < secondBookNameList.size()) {
                    // With book numbers, the second name is looked up by book id rather than
                    // position, so books still pair up when the two bibles order them differently;
                    // a null or empty name adds no line.
                    if (BibleConfig.useBookNumber) {
                        String secondName = AudioLink.getBookNameByBookId(secondBibleCode, id);
                        if (secondName != null && secondName.length() > 0) {
                            sb.append("\n"+secondName);
                        }
                    }
                    else {
                        sb.append("\n"+secondBookNameList.get(i));
                    }
                }
            }
            bookItem.setName(sb.toString());
            bookItem.setItemType(BookItem.TYPE_BOOK_ITEM);
            if (bookItem.getId() < oldTestamentCode)
                oldBookList.add(bookItem);
            else
                newBookList.add(bookItem);
        }

        // add group
        int testament = AudioLink.bibleMap.get(firstBibleCode).getTestament();
        // A testament value of 0 adds both groups and 1 adds only the first group; a book list
        // whose group is not added is dropped.
        if (testament < 2) {
            BookItem oldTestament = new BookItem();
            StringBuilder testamentName = new StringBuilder();

            // Each group name falls back in steps: the name from AudioLink, then the build config
            // value, then the string resource for the first line. The second line is appended only
            // when some second name is found.
            Object oldTestament1 = AudioLink.getOldTestament(firstBibleCode);
            Object oldTestament2 = AudioLink.getOldTestament(secondBibleCode);
            if (oldTestament1 == null || oldTestament1.toString().isEmpty())
                oldTestament1 = Util.getBuildConfigValue("OLD_TESTAMENT");
            if (oldTestament2 == null || oldTestament2.toString().isEmpty())
                oldTestament2 = Util.getBuildConfigValue("OLD_TESTAMENT_SECOND");

            if (oldTestament1 == null)
                testamentName.append(getResources().getString(R.string.old_testament));
            else
                testamentName.append((String) oldTestament1);
            if (oldTestament2 != null) {
                testamentName.append("\n"+oldTestament2.toString());
            }
            oldTestament.setName(testamentName.toString());
            groupArray.add(oldTestament);
            // On a group row the chapters field holds the number of books in that group, not a
            // chapter count.
            oldTestament.setChapters(oldBookList.size());
            childArray.add(oldBookList);
        }
        if (testament == 0) {
            BookItem newTestament = new BookItem();
            StringBuilder testamentName = new StringBuilder();

            Object newTestament1 = AudioLink.getNewTestament(firstBibleCode);
            Object newTestament2 = AudioLink.getNewTestament(secondBibleCode);
            if (newTestament1 == null || newTestament1.toString().isEmpty())
                newTestament1 = Util.getBuildConfigValue("NEW_TESTAMENT");
            if (newTestament2 == null || newTestament2.toString().isEmpty())
                newTestament2 = Util.getBuildConfigValue("NEW_TESTAMENT_SECOND");

            if (newTestament1 == null)
                testamentName.append(getResources().getString(R.string.new_testament));
            else
                testamentName.append((String) newTestament1);
            if (newTestament2 != null) {
                testamentName.append("\n"+newTestament2.toString());
            }
            newTestament.setName(testamentName.toString());
            groupArray.add(newTestament);
            newTestament.setChapters(newBookList.size());
            childArray.add(newBookList);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Both keys must be present; an intent carrying only one of them is ignored.
            if (bundle.containsKey("book_id") && bundle.containsKey("chapter_id")) {
                int bookId = bundle.getInt("book_id");
                int chapterId = bundle.getInt("chapter_id");
                Log.e("BibleApp", "onNewIntent book_id:"+bookId+" chapter_id:"+chapterId);

                VerseManager.selectChapter(this, bookId, chapterId);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These run on every start: ads are rebuilt after onPause removed them, a new network
        // check thread is spawned, and the speech bible is chosen again from the current
        // preferences.
        makeAds();
        checkNetwork();
        checkTTS();
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeAds();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered only when AudioPlayer reports nothing playing; while audio
        // plays it stays registered after this activity is destroyed.
        if (! AudioPlayer.getInstance().isPlaying())
            BroadcastManager.getInstance(this, verseManager).unRegisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, and a denial shows a snackbar on the main frame.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Snackbar.make(findViewById(R.id.main_frame), R.string.storage_permission_toast, Snackbar.LENGTH_LONG).show();
        }
    }
}
