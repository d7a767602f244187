/*
 * Shows the settings screen: it sets the layout and the toolbar action bar and places a
 * SettingFragment, made by Util.createNewObject from its class name, in the bible_setting
 * container on first creation. The back menu item ends the screen with result code 1111 so the
 * caller can tell this exit apart.
 */
package com.jalbeza.setting;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

public class BibleSettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bible_setting);

        setSupportActionBar(findViewById(R.id.toolBar));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        String fullSettingFragClassName = "com.jalbeza.setting.SettingFragment";
        // The fragment is created by class name; if that gives null, or a re-created screen has
        // the restored one already, an empty transaction is still committed.
        Fragment frag = (Fragment) Util.createNewObject(fullSettingFragClassName);

        // When the activity is re-created, the fragment manager restores the fragment on its own,
        // and adding another would show it twice.
        if (frag != null && savedInstanceState == null) {
            transaction.add(R.id.bible_setting, frag, "SettingFragmentTag");
        }

        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.back) {
            // Result code 1111 goes back to the activity that started this screen for a result.
            setResult(1111);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
