/*
 * Exercises RootViewModel with no activity. The tests cover how content changes set the scroll
 * direction and fire the HTML callback, how the visit history is trimmed and saved to preferences,
 * and how BookReference compares, steps and round-trips through strings and parcels. Each test
 * takes the model from RootViewModel.Companion.get for the application and counts onHtmlChanged
 * calls in htmlChanges, so a test can tell whether a change really rebuilt the page.
 */
package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.calnovan.Date;
import ru.zaltanix.lectionary.model.BookReference;
import ru.zaltanix.lectionary.viewmodel.RootViewModel;
import ru.zaltanix.lectionary.viewmodel.RootViewModel.ContentId;

public class ContentAndHistoryTest extends AppTest {
    private RootViewModel model;
    /**
     * Compared before and after a call, not against a fixed number, since setup may already have
     * fired the callback.
     */
    private int htmlChanges;

    @Before
    public void model() {
        model = RootViewModel.Companion.get(RuntimeEnvironment.getApplication());
        // The setter takes a function that returns a value, so the lambda returns null after
        // counting.
        model.setOnHtmlChanged(() -> { htmlChanges++; return null; });
    }

    /**
     * A reference to verse 1 of the chapter, built from the model's book data for the given book
     * code.
     */
    private BookReference ref(String book, int chapter) {
        return new BookReference(model.getBibleModel().bookData(book), chapter, 1);
    }

    @Test
    public void contentChangesPickTheirScrollDirection() {
        model.setDate(date(2026, 12, 20));
        int changes = htmlChanges;
        model.setDate(date(2026, 12, 20));
        // Setting the same date again does not rebuild the HTML.
        assertEquals(changes, htmlChanges);

        // Going forward gives 1, a date earlier than the current one gives -1, and opening a
        // reference gives 0; previous from Mark 2 reaches Mark 1 going backwards.
        model.next();
        assertEquals(Integer.valueOf(1), model.getScrollDir());
        model.setDate(date(2026, 12, 18));
        assertEquals(Integer.valueOf(-1), model.getScrollDir());
        model.openRef(ref("Mark", 2));
        assertEquals(Integer.valueOf(0), model.getScrollDir());
        model.previous();
        assertEquals("Мк 1", model.getTitle());
        assertEquals(Integer.valueOf(-1), model.getScrollDir());
        // On the first chapter, previous leaves the title as it is.
        model.previous();
        assertEquals("Мк 1", model.getTitle());
        // a settings refresh keeps the place, with no direction
        model.getSettings().setFontSize(30);
        assertNull(model.getScrollDir());
        assertTrue(model.getHtml().contains("<p class='dayName'>Евангелие от Марка</p>"));
    }

    @Test
    public void historyKeepsTheLastThirtyWithoutRepeatsInARow() {
        // Opening Luke 1 a second time adds nothing, but going back to 17 December adds that date
        // again, because the entry before it is Luke 1; a repeat is dropped only when it comes
        // straight after the same entry.
        model.setDate(date(2026, 12, 17));
        model.openRef(ref("Luke", 1));
        model.openRef(ref("Luke", 1));
        model.setDate(date(2026, 12, 17));
        List<ContentId> history = model.getHistoryList();
        assertEquals("Лк 1", history.get(history.size() - 2).toString());
        assertEquals("17.12.2026", history.get(history.size() - 1).toString());
        assertEquals("17.12.2026", history.get(history.size() - 3).toString());

        // Forty new dates, 2 January to 10 February 2027, push out everything before them; only
        // the last 30 remain, from 12 January.
        for (int day = 1; day <= 40; day++)
            model.setDate(date(2027, 1, 1).addDays(day));
        history = model.getHistoryList();
        assertEquals(30, history.size());
        assertEquals(date(2027, 1, 12), history.get(0).getDate());
        assertEquals(date(2027, 2, 10), history.get(29).getDate());
    }

    @Test
    public void historyIsKeptInPreferences() {
        model.setDate(date(2026, 12, 25));
        model.openRef(new BookReference(model.getBibleModel().bookData("Ps"), 96, 11));
        String saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("historyData", "");
        // Entries are separated by newlines; a date is saved as year, month and day separated by
        // tabs, with 25 December saved as month 11, and a reference as book code and chapter.
        assertTrue(saved.endsWith("\n2026\t11\t25\nPs\t96"));

        // ContentId is an inner class, so it is created through the model; a restored reference
        // points to verse 1, and an unknown book or the text null gives a null id.
        ContentId restored = model.new ContentId("Ps\t96");
        assertEquals(ref("Ps", 96), restored.getRef());
        assertEquals(1, restored.getRef().getVerse());
        assertTrue(model.new ContentId("Tobit\t1").isNull());
        assertTrue(model.new ContentId("null").isNull());
        assertEquals(date(2026, 11, 25), model.new ContentId("2026\t10\t25").getDate());
    }

    @Test
    public void bookReferences() {
        BookReference first = ref("Titus", 1);
        BookReference last = ref("Titus", 3);
        // At the first and last chapters, previous and next return the very same object.
        assertSame(first, first.previous());
        assertSame(last, last.next());
        assertEquals(2, first.next().getChapter());
        assertEquals(3, first.getMaxChapter());
        // equal by book and chapter only
        assertEquals(first, new BookReference("Titus", "other", 9, 1, 14));
        // compare gives 1 or -1 by chapter within one book, and 0 for Titus against Hebrews.
        assertEquals(1, last.compare(first));
        assertEquals(-1, first.compare(last));
        assertEquals(0, first.compare(ref("Heb", 3)));

        BookReference loaded = BookReference.CREATOR.loadFromString(last.saveToString());
        assertEquals("Тит 3", loaded.getLocalString());
        assertEquals(3, loaded.getMaxChapter());
        // loadFromString rejects a bare book-and-chapter string, although ContentId accepts that
        // form.
        assertNull(BookReference.CREATOR.loadFromString("Titus\t3"));

        Parcel parcel = Parcel.obtain();
        // After writing, the position is rewound to 0 so that createFromParcel reads from the
        // start; the result is a new object at chapter 2, verse 5.
        new BookReference("Titus", "Тит", 3, 2, 5).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BookReference unparcelled = BookReference.CREATOR.createFromParcel(parcel);
        assertNotSame(first, unparcelled);
        assertEquals("Тит 2", unparcelled.getLocalString());
        assertEquals(5, unparcelled.getVerse());
        // Chapter 2 against chapter 1, so the two are not equal.
        assertFalse(unparcelled.equals(first));
    }
}
