/*
 * Drives MainActivity through Robolectric and checks that the page, title and history follow the
 * day or Bible chapter being shown. Each test starts the screen with startMain from AppTest and
 * changes state through RootViewModel, bar buttons, menu items or WebView callbacks. It then calls
 * idle, so that queued main-thread work has run before title, page and baseUrl read the result.
 * The expected fragments are the app's own HTML and readings text, so a change to either markup or
 * data breaks these assertions.
 */
package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.calnovan.Date;
import ru.zaltanix.lectionary.model.BookReference;
import ru.zaltanix.lectionary.util.LectionaryWebView;
import ru.zaltanix.lectionary.viewmodel.RootViewModel;

public class MainScreenTest extends AppTest {

    @Test
    public void showsTheReadingsOfADay() {
        MainActivity activity = startMain();
        // Before any date is set, the title matches today's Date, so the screen opens on the
        // current day.
        assertEquals(new Date().toString(), title(activity));

        activity.getRootViewModel().setDate(date(2026, 12, 26));
        // The new day's page is only checked after idle has let the queued work run.
        idle();
        // The title prints the day without padding and the month with two digits: 26 December 2026
        // shows as 26.12.2026, and 1 March 2027 as 1.03.2027.
        assertEquals("26.12.2026", title(activity));
        String page = page(activity);
        assertTrue(page.contains("<p class='dayName'>Св. Стефана, первомученика</p>"));
        // The link for the range Acts 6:8-10; 7:54-59 points at chapter 6 with v=8, the first
        // verse of the first range.
        assertTrue(page.contains("ПЕРВОЕ ЧТЕНИЕ: <a class='ref' href='bible://Acts/6?v=8'>Деян 6:8-10; 7:54-59</a>"));
        assertTrue(page.contains("<link rel='stylesheet' href='day.css'"));
        assertTrue(page.contains("url(\"file:///android_asset/arial.ttf\")"));
        // the page's css, script and drop-down icon are found beside it in html/
        assertTrue(baseUrl(activity).startsWith("file:///android_asset/html/"));

        // This date has no readings, so the page shows the red Error text in place of a day.
        activity.getRootViewModel().setDate(date(2027, 3, 1));
        idle();
        assertEquals("1.03.2027", title(activity));
        assertTrue(page(activity).contains("color='red'>Error</font>"));
    }

    @Test
    public void theChosenOptionIsTheOneReadAloud() throws Exception {
        // With the notification permission granted, the play button sends its command instead of
        // asking for permission first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = startMain();
        activity.getRootViewModel().setDate(date(2026, 12, 24));
        idle();
        // The 24 December page calls switchContent with the option_ prefix, so it offers
        // alternative texts to choose between.
        assertTrue(page(activity).contains("switchContent('option_', 2, 2)"));

        // what switch.js calls when the second option is chosen
        Object selector = shadowOf(activity.getCurrentWebView()).getJavascriptInterface("javaSelector");
        // The method is looked up by reflection on the registered bridge object, and setAccessible
        // lets the call through even if its class is not public.
        Method onSelect = selector.getClass().getMethod("onSelect", String.class, String.class);
        onSelect.setAccessible(true);
        onSelect.invoke(selector, "option_", "2");
        // Anything started earlier is cleared, so the next started service below is the play
        // command itself.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        activity.findViewById(R.id.bar_button_play).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SpeechService.SpeechCommandCode.PLAY, play.getSerializableExtra("command"));
        // The spoken text opens with the heading and first reading of the chosen second option,
        // not the first one.
        assertTrue(play.getStringExtra("speech").startsWith("РОЖДЕСТВО ГОСПОДНЕ. МЕССА НАВЕЧЕРИЯ.\n\nКнига пророка Исаии."));
    }

    @Test
    public void daysChangeByButtonsFlingAndToday() {
        MainActivity activity = startMain();
        RootViewModel model = activity.getRootViewModel();
        model.setDate(date(2026, 12, 31));
        idle();

        // Next moves across the year boundary, from 31.12.2026 to 1.01.2027, and the switcher
        // slides the new page in with a TranslateAnimation.
        activity.findViewById(R.id.bar_button_next).performClick();
        idle();
        assertEquals("1.01.2027", title(activity));
        assertTrue(page(activity).contains("Торжество Пресвятой Богородицы Марии"));
        assertTrue(((ViewSwitcher) activity.findViewById(R.id.view_switcher)).getInAnimation() instanceof TranslateAnimation);

        activity.findViewById(R.id.bar_button_previous).performClick();
        idle();
        assertEquals("31.12.2026", title(activity));

        // a long fling to the left opens the next day
        LectionaryWebView webView = (LectionaryWebView) activity.getCurrentWebView();
        long now = SystemClock.uptimeMillis();
        // The finger moves from x 900 to x 100 in 100 ms with a velocity of -3000, a long leftward
        // fling that counts as going forward one day.
        webView.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 900, 500, 0),
                MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 520, 0), -3000, 0);
        idle();
        assertEquals("1.01.2027", title(activity));

        // The today menu item brings the title back to the current date.
        shadowOf(activity).clickMenuItem(R.id.action_today);
        idle();
        assertEquals(new Date().toString(), title(activity));
    }

    @Test
    public void aBibleLinkOpensItsChapterAtItsVerse() {
        MainActivity activity = startMain();
        WebView webView = activity.getCurrentWebView();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "bible://Luke/1?v=26"));
        idle();

        assertEquals("Лк 1", title(activity));
        // The verse becomes the #26 fragment of the base URL, so the page opens at the anchor with
        // id 26.
        assertEquals("file:///android_asset/html/#26", baseUrl(activity));
        assertTrue(page(activity).contains("<p class='verse'><a id='26' class='verse'>26</a>Лк 1:26</p>"));

        // In chapter mode the bar buttons step through chapters: Лк 1 goes to Лк 2, and two
        // previous clicks end at Лк 1 again.
        activity.findViewById(R.id.bar_button_next).performClick();
        idle();
        assertEquals("Лк 2", title(activity));
        activity.findViewById(R.id.bar_button_previous).performClick();
        activity.findViewById(R.id.bar_button_previous).performClick();
        idle();
        assertEquals("Лк 1", title(activity));
        // An ordinary web address returns false and is left to the WebView.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
    }

    @Test
    public void historyListsWhatWasOpenedNewestFirstAndSurvivesARestart() throws Exception {
        MainActivity activity = startMain();
        RootViewModel model = activity.getRootViewModel();
        model.setDate(date(2026, 12, 20));
        // Opening John 1:1 after the day puts two entries into the history, the chapter being the
        // newer.
        model.openRef(new BookReference(model.getBibleModel().bookData("John"), 1, 1));

        // The back button starts ReadingHistoryActivity, which is then built from the very intent
        // that was sent.
        activity.findViewById(R.id.bar_button_back).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        ReadingHistoryActivity historyActivity = Robolectric.buildActivity(ReadingHistoryActivity.class, history).setup().get();
        ListView list = historyActivity.findViewById(R.id.history_list_view);
        // The list shows the newest entry first: the chapter opened last, then the day before it.
        assertEquals("Ин 1", list.getAdapter().getItem(0));
        assertEquals("20.12.2026", list.getAdapter().getItem(1));

        // Choosing an entry finishes the history screen and sets that date back on the shared
        // model.
        shadowOf(list).performItemClick(1);
        assertTrue(historyActivity.isFinishing());
        assertEquals(date(2026, 12, 20), model.getDate());

        // After the process state is dropped, the history is read back from storage. The two
        // entries sit in the reverse of the screen's order, with one more entry after them.
        releaseProcessState();
        List<RootViewModel.ContentId> restored = RootViewModel.Companion.get(RuntimeEnvironment.getApplication()).getHistoryList();
        assertEquals("20.12.2026", restored.get(restored.size() - 2).toString());
        assertEquals("Ин 1", restored.get(restored.size() - 3).toString());
    }
}
