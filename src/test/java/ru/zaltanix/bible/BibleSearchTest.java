/*
 * Checks BibleData's book list and BibleSearch.search, which reports through an
 * IBibleSearchListener: each match to onItemFound, percentages to onProgress, and onComplete or
 * onError at the end, while polling isCancelled. Listener records all of these calls and claims
 * cancellation once a set number of matches has arrived. The last test reads the "xx" tables from
 * the test resources through a swapped CsvReaderProvider factory, which is restored in a finally
 * block.
 */
package ru.zaltanix.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.calnovan.CsvReaderProvider;
import ru.calnovan.IInputStreamFactory;

public class BibleSearchTest {

    private static class Listener implements IBibleSearchListener {
        final List<FullRef> found = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        Throwable error;
        boolean complete;
        /**
         * Integer.MAX_VALUE means never cancel: the match count can't reach it.
         */
        int cancelAfter = Integer.MAX_VALUE;

        public void onComplete() { complete = true; }
        public void onItemFound(FullRef ref) { found.add(ref); }
        public void onProgress(int percent) { progress.add(percent); }
        public void onError(Throwable e) { error = e; }
        /**
         * Cancellation is counted in matches, so the search must poll it after each one for
         * cancelAfter to hold exactly.
         */
        public boolean isCancelled() { return found.size() >= cancelAfter; }
    }

    private static Listener search(String locale, String query, int limit, int cancelAfter) {
        Listener listener = new Listener();
        listener.cancelAfter = cancelAfter;
        BibleSearch.search(locale, query, limit, listener);
        return listener;
    }

    @Test
    public void booksComeInOrderAndMatthewStartsTheNewTestament() {
        List<BibleBookData> books = BibleData.getBooks("ru");
        // The "ru" list holds 27 books: indices 0..11 are Old Testament ending with Mal, and index
        // 12 onwards are New Testament starting with Matthew.
        assertEquals(27, books.size());
        assertEquals("Gen", books.get(0).getReference());
        assertEquals("Книга Бытия", books.get(0).getLocalName());
        assertEquals(50, books.get(0).getChapterCount());
        assertFalse(books.get(11).isNewTestament());
        assertEquals("Mal", books.get(11).getReference());
        assertTrue(books.get(12).isNewTestament());
        assertEquals("Мф", books.get(12).getLocalReference());
        assertTrue(books.get(26).isNewTestament());
    }

    @Test
    public void findsVersesIgnoringCaseUpToTheLimit() {
        Listener all = search("ru", "ин 1:1", 100, Integer.MAX_VALUE);
        // John 1:1, 1:10-19, and 1 John 1:1 and 1:10
        assertEquals(13, all.found.size());
        // The query ignores case: "ин 1:1" matches "Ин 1:1", the refs from "Ин 1:10" on, and the
        // matching refs of 1 John. Progress starts at 0 and ends at 100.
        assertEquals("Ин 1:1", all.found.get(0).text());
        assertEquals("1 John", all.found.get(12).bookRef());
        assertEquals(10, all.found.get(12).verse());
        assertTrue(all.complete);
        assertEquals(Integer.valueOf(100), all.progress.get(all.progress.size() - 1));
        assertEquals(Integer.valueOf(0), all.progress.get(0));

        // one past the limit is reported, then the search stops
        Listener limited = search("ru", "ин 1:1", 5, Integer.MAX_VALUE);
        // With limit 5, six matches arrive: the one past the limit shows that there are more, and
        // the search still completes.
        assertEquals(6, limited.found.size());
        assertTrue(limited.complete);
    }

    @Test
    public void cancelEndsTheSearchAfterAMatch() {
        // After the second match isCancelled returns true, and the search ends: onComplete is
        // still called, but progress never reaches 100.
        Listener cancelled = search("ru", "Пс", 100, 2);
        assertEquals(2, cancelled.found.size());
        assertTrue(cancelled.complete);
        assertFalse(cancelled.progress.contains(100));
    }

    @Test
    public void errorsEndTheSearchWithoutCompleting() {
        // An empty query reports an error and never calls onComplete.
        Listener empty = search("ru", "", 100, Integer.MAX_VALUE);
        assertTrue(empty.error != null);
        assertFalse(empty.complete);

        IInputStreamFactory dataFactory = CsvReaderProvider.inputFactory;
        CsvReaderProvider.inputFactory = file -> new FileInputStream(new File("src/test/resources/data", file.getPath()));
        try {
            // the second chapter of B is missing
            Listener missing = search("xx", "свет", 100, Integer.MAX_VALUE);
            // The two matches before the missing chapter are still reported, and the error then
            // replaces completion.
            assertEquals(2, missing.found.size());
            assertEquals("Свет", missing.found.get(1).text());
            assertTrue(missing.error != null);
            assertFalse(missing.complete);
            assertEquals("A", BibleData.getBooks("xx").get(0).getReference());
        } finally {
            CsvReaderProvider.inputFactory = dataFactory;
        }
    }
}
