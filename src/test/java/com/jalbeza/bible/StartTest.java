/*
 * Starts the app with a signed-in account and the local server, then prints the toolbar and the
 * first eight text lines of the verse page. It checks the titles, the interleaved verses of both
 * Bibles and their notes.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Also the README's start command: it prints what the main screen shows.
 */
public class StartTest extends AppTestCase {
    @Test
    public void applicationAndLauncherStartOnTheFirstChapterOfBothBibles() throws Exception {
        startServer().addAccount("reader@example.com", "secret1");
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        MainNewActivity main = startMain();

        Toolbar toolbar = main.findViewById(R.id.toolBar);
        String page = page(main);
        // Only the part between the content and comment divs holds verses, while notes sit after
        // it, so those are checked on the whole page.
        String verses = page.substring(page.indexOf("<div id=\"content\">"), page.indexOf("<div id=\"comment\">"));
        System.out.println("title: " + toolbar.getTitle() + "\nsubtitle: " + toolbar.getSubtitle() + "\npage:\n"
                + verses.replaceAll("(<p|<h3|<h4)", "\n$1").replaceAll("<[^>]+>", "").replace("&nbsp;", " ").strip()
                .lines().limit(8).reduce("", (a, b) -> a + b + "\n"));

        assertEquals("Sáng Thế Ký 1", toolbar.getTitle().toString());
        assertEquals("Gn 1", toolbar.getSubtitle().toString());
        // the two Bibles' verses alternate, each heading kept with its verse
        assertTrue(verses.matches("(?s).*<h4>Tiêu đề mẫu</h4><p class='sync' bc='VIETCATH'><span>1</span>.*"
                + "<h4>Sample heading</h4><p class='sync second' bc='NAB'><span>1</span>.*"
                + "bc='VIETCATH'><span>2</span>.*bc='NAB'><span>2</span>.*"));
        assertTrue(page.contains("<p m='VIETCATH_1'>Ghi chú mẫu cho câu 1.</p>"));
        assertTrue(page.contains("<p m='NAB_1'>Sample note on verse 1.</p>"));

        // the start's network check finds the app's host here (stubs/hosts), so it warns of nothing
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            idle();
            assertNull(snackbarText(main));
        }
    }
}
