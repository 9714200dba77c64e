/*
 * Drives the Bible browser, search and calendar screens under Robolectric, one screen at a time.
 * Each click on a drawer, list or menu item is checked through nextStarted, and the intent it
 * captures is passed to Robolectric.buildActivity, so every screen runs on exactly what the screen
 * before it sent. The reader screen is checked through its title, page HTML and base URL after the
 * main looper has run. The calendar tests look at the first month page cell by cell, by child
 * index in month_view1, and read colours from each cell's ColorDrawable background.
 */
package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.calnovan.Date;
import ru.zaltanix.lectionary.model.BookReference;
import ru.zaltanix.lectionary.model.ParcelableBookData;
import ru.zaltanix.lectionary.view.CalendarView;
import ru.zaltanix.lectionary.view.CalendarViewCell;
import ru.zaltanix.lectionary.viewmodel.RootViewModel;

public class BibleAndCalendarTest extends AppTest {

    @Test
    public void booksThenChaptersThenTheChapter() throws Exception {
        MainActivity main = startMain();
        chooseFromDrawer(main, R.id.nav_view, R.id.nav_bible);
        Intent booksIntent = nextStarted(BooksListActivity.class);
        // The drawer's Bible entry sends request code 1, and the chapter intent checked further on
        // carries the same value back to the reader.
        assertEquals(1, booksIntent.getIntExtra("request_code", 0));

        BooksListActivity books = Robolectric.buildActivity(BooksListActivity.class, booksIntent).setup().get();
        // Tab position and flipper child are checked together because selecting a tab shows the
        // flipper child with the same index, as theNameFilterTab also shows with index 2.
        assertEquals(1, ((TabLayout) books.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals(1, ((ViewFlipper) books.findViewById(R.id.book_switcher)).getDisplayedChild());
        ListView oldTestament = books.findViewById(R.id.list_view_old);
        ListView newTestament = books.findViewById(R.id.list_view_new);
        assertEquals("Книга Бытия", oldTestament.getAdapter().getItem(0));
        assertEquals("Евангелие от Матфея", newTestament.getAdapter().getItem(0));

        // Index 3 of the New Testament list, counted from Matthew at 0, is John's Gospel, whose
        // title the chapter screen shows.
        shadowOf(newTestament).performItemClick(3);
        Intent chaptersIntent = nextStarted(ChaptersListActivity.class);
        ChaptersListActivity chapters = Robolectric.buildActivity(ChaptersListActivity.class, chaptersIntent).setup().get();
        assertEquals("Евангелие от Иоанна", ((TextView) chapters.findViewById(R.id.title_view)).getText().toString());
        GridView grid = chapters.findViewById(R.id.grid_view);
        // There is one grid cell per chapter, and positions start at 0, so clicking position 19
        // below opens chapter 20.
        assertEquals(21, grid.getAdapter().getCount());

        shadowOf(grid).performItemClick(19);
        Intent chapterIntent = nextStarted(MainActivity.class);
        assertEquals(1, chapterIntent.getIntExtra("request_code", 0));
        MainActivity reader = startMain(chapterIntent);
        // Moves the main looper's clock on by 100 ms so that posts the reader delayed have run
        // before its title and page are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Ин 20", title(reader));
        // Each verse is a paragraph whose anchor id is the verse number; the search test relies on
        // this when it expects the URL to end in #10.
        assertTrue(page(reader).contains("<p class='verse'><a id='31' class='verse'>31</a>Ин 20:31</p>"));

        // a chapter the sample leaves empty shows its heading only
        RootViewModel model = reader.getRootViewModel();
        // Opens the chapter straight through the shared RootViewModel, without any intent.
        model.openRef(new BookReference(model.getBibleModel().bookData("John"), 21, 1));
        idle();
        assertTrue(page(reader).contains("<p class='chapter'>Глава 21</p>"));
        // No element of class verse at all means the whole chapter has no verses, not only verse
        // 1.
        assertFalse(page(reader).contains("class='verse'"));
    }

    @Test
    public void theNameFilterTab() throws Exception {
        // Tab 2 is the name filter, and selecting it moves the flipper to child 2.
        BooksListActivity books = Robolectric.buildActivity(BooksListActivity.class).setup().get();
        ((TabLayout) books.findViewById(R.id.tab_layout)).getTabAt(2).select();
        assertEquals(2, ((ViewFlipper) books.findViewById(R.id.book_switcher)).getDisplayedChild());

        ((SearchView) books.findViewById(R.id.search_view)).setQuery("Иоанн", false);
        ListView found = books.findViewById(R.id.list_search_results);
        // The filter result list is polled rather than read at once; once two books match, the
        // second is the First Epistle of John, and the intent for the chapters screen carries its
        // five chapters in the parcelled book data.
        waitFor(() -> found.getAdapter().getCount() == 2);
        assertEquals("Первое послание Иоанна", found.getAdapter().getItem(1));
        shadowOf(found).performItemClick(1);
        Intent chapters = nextStarted(ChaptersListActivity.class);
        assertEquals(5, ((ParcelableBookData) chapters.getParcelableExtra("book_data")).getData().getChapterCount());
    }

    @Test
    public void searchHighlightsTheQueryAndOpensAResult() throws Exception {
        BooksListActivity books = Robolectric.buildActivity(BooksListActivity.class,
                new Intent().putExtra("request_code", 1)).setup().get();
        // The search menu item starts SearchActivity, and the captured intent is handed straight
        // to the new activity.
        shadowOf(books).clickMenuItem(R.id.action_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, nextStarted(SearchActivity.class)).setup().get();
        ProgressBar progress = search.findViewById(R.id.search_progress);
        ListView results = search.findViewById(R.id.search_results);

        ((SearchView) search.findViewById(R.id.search_view)).setQuery("мф 2:1", true);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(100, progress.getProgress());
        // 2:1 and 2:10 to 2:19
        assertEquals(11, results.getAdapter().getCount());
        // Row 1 is 2:10, the first of the verses that match 2:1 only as a prefix.
        TextView row = results.getAdapter().getView(1, null, results).findViewById(R.id.list_text_view);
        assertEquals("Мф 2:10\nМф 2:10", row.getText().toString());
        Spanned text = (Spanned) row.getText();
        // Only the first background span is checked, and it covers exactly the query text, the
        // leading part of Мф 2:10.
        BackgroundColorSpan highlight = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        assertEquals("Мф 2:1", text.subSequence(text.getSpanStart(highlight), text.getSpanEnd(highlight)).toString());
        assertEquals(View.GONE, search.findViewById(R.id.not_found).getVisibility());

        shadowOf(results).performItemClick(1);
        MainActivity reader = startMain(nextStarted(MainActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Мф 2", title(reader));
        // Opening a result places the reader at that verse, with the verse number as the fragment
        // of the base URL.
        assertTrue(baseUrl(reader).endsWith("#10"));

        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Апокалипсис", true);
        // A query that matches nothing shows not_found and empties the same adapter, so the
        // earlier results do not stay on screen.
        waitFor(() -> search.findViewById(R.id.not_found).getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getCount());
    }

    /**
     * Returns a child of the first month page; index 0 is the first day in the grid, which need
     * not be the 1st of the month.
     */
    private static CalendarViewCell cell(CalendarActivity calendar, int index) {
        CalendarView view = calendar.findViewById(R.id.calendar_view);
        return (CalendarViewCell) ((GridLayout) view.findViewById(R.id.month_view1)).getChildAt(index);
    }

    private static String monthTitle(CalendarActivity calendar) {
        TextSwitcher title = calendar.findViewById(R.id.title_switcher);
        return ((TextView) title.getCurrentView()).getText().toString();
    }

    /**
     * Sends one touch at 5,5 inside the view, with the down time and event time both set to now,
     * and returns whether the view consumed it.
     */
    private static boolean touch(View cell, int action) {
        long now = SystemClock.uptimeMillis();
        return cell.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void theCalendarColoursItsDaysAndOpensOne() {
        MainActivity main = startMain();
        main.getRootViewModel().setDate(date(2026, 12, 17));
        chooseFromDrawer(main, R.id.nav_view, R.id.nav_calendar);
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, nextStarted(CalendarActivity.class)).setup().get();
        assertEquals("Декабрь 2026", monthTitle(calendar));

        // the grid starts on Sunday 29 November
        CalendarViewCell advent = cell(calendar, 18), sunday = cell(calendar, 21), christmas = cell(calendar, 26);
        // Counting from 29 November, index 18 is 17 December, 21 is Sunday 20 December and 26 is
        // 25 December.
        assertEquals(date(2026, 12, 17), advent.getDate());
        int violet = calendar.getColor(R.color.violet), yellow = calendar.getColor(R.color.yellow), red = calendar.getColor(R.color.color_accent_red);
        // An Advent weekday has a violet background and black text, the Sunday has red text,
        // Christmas is yellow with red text, and cell 0, 29 November, has the disabled colour.
        assertEquals(violet, ((ColorDrawable) advent.getBackground()).getColor());
        assertEquals(calendar.getColor(android.R.color.black), advent.getCurrentTextColor());
        assertEquals(red, sunday.getCurrentTextColor());
        assertEquals(yellow, ((ColorDrawable) christmas.getBackground()).getColor());
        assertEquals(red, christmas.getCurrentTextColor());
        assertEquals(calendar.getColor(R.color.disabled), ((ColorDrawable) cell(calendar, 0).getBackground()).getColor());

        // Pressing a cell shows a toast with the day's Masses one per line, three for Christmas;
        // releasing it finishes the calendar, and after idle the main screen's title is that date.
        touch(christmas, MotionEvent.ACTION_DOWN);
        assertEquals("Рождество Господне. Ночная месса\nРождество Господне. Месса на рассвете\nРождество Господне. Дневная месса",
                ShadowToast.getTextOfLatestToast());
        touch(christmas, MotionEvent.ACTION_UP);
        assertTrue(calendar.isFinishing());
        idle();
        assertEquals("25.12.2026", title(main));
    }

    @Test
    public void monthPagesStartOnSundayAndHideTrailingWeeks() {
        // A bare CalendarView built from an empty attribute set and given no delegate, so only the
        // grid layout is tested.
        CalendarView view = new CalendarView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        GridLayout page = view.findViewById(R.id.month_view1);
        // February 2026 fills exactly four weeks from Sunday the 1st
        view.setDate(date(2026, 2, 10));
        assertEquals(date(2026, 2, 1), ((CalendarViewCell) page.getChildAt(0)).getDate());
        // Four rows are 28 cells, indices 0 to 27, so cells 28 up to 41, the last of the six rows,
        // are hidden.
        assertEquals(View.VISIBLE, page.getChildAt(27).getVisibility());
        assertEquals(View.GONE, page.getChildAt(28).getVisibility());
        assertEquals(View.GONE, page.getChildAt(41).getVisibility());
        // January 2027 starts on a Friday and needs six rows
        view.setDate(date(2027, 1, 20));
        // 1 January 2027 is a Friday, so the grid starts five days earlier on Sunday 27 December,
        // and cell 41, 41 days later, is 6 February.
        assertEquals(date(2026, 12, 27), ((CalendarViewCell) page.getChildAt(0)).getDate());
        assertEquals(date(2027, 2, 6), ((CalendarViewCell) page.getChildAt(41)).getDate());
        assertEquals(View.VISIBLE, page.getChildAt(41).getVisibility());
        // without a delegate every day is drawn disabled
        assertEquals(view.getContext().getColor(R.color.disabled), ((ColorDrawable) page.getChildAt(20).getBackground()).getColor());
    }

    @Test
    public void theYearPickerAndToday() {
        // Started with no intent; the view's date is set directly, and idle lets the title catch
        // up.
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        CalendarView view = calendar.findViewById(R.id.calendar_view);
        view.setDate(date(2026, 12, 17));
        idle();

        // Clicking the month title opens a year picker that shows the view's year; going to the
        // next year and applying keeps the month and moves to its 1st, so 17 December 2026 becomes
        // 1 December 2027.
        calendar.findViewById(R.id.title_switcher).performClick();
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2026", ((TextView) picker.findViewById(R.id.year_text)).getText().toString());
        picker.findViewById(R.id.next_year).performClick();
        ((Button) picker.findViewById(R.id.apply_action)).performClick();
        assertEquals(date(2027, 12, 1), view.getDate());
        assertEquals("Декабрь 2027", monthTitle(calendar));

        // The Today item sets the view to the current date, as a new Date gives it.
        shadowOf(calendar).clickMenuItem(R.id.action_today);
        assertEquals(new Date(), view.getDate());
    }
}
