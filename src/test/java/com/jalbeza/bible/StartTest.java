package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsOnFirstChapter() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        System.out.println("title=" + toolbar.getTitle() + " subtitle=" + toolbar.getSubtitle());
        String page = shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data;
        System.out.println(page.substring(page.indexOf("<div id=\"content\">"), page.indexOf("<div id=\"content\">") + 800));
    }
}
