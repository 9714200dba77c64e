/*
 * Checks that BibleQuoteContainer turns reference strings into BibleQuote objects, each with a
 * localized ref and its verse text, under the Russian locale set before each test. Most checks go
 * through DefaultQuoteFormatter, whose text carries chapter headings and " <...> " marks where
 * verses are skipped; one runs with a null formatter. RefStringBuilder's compression of verse runs
 * is checked apart from any text. The last test swaps CsvReaderProvider's static factory for the
 * test tables and reads the "xx" table of RefTransformer, restoring the factory in a finally
 * block.
 */
package ru.zaltanix.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;

import ru.calnovan.CsvReaderProvider;
import ru.calnovan.IInputStreamFactory;
import ru.calnovan.Translator;

public class BibleQuoteTest {
    private final DefaultQuoteFormatter formatter = new DefaultQuoteFormatter();

    @Before
    public void russian() throws Exception {
        Translator.setLocale("ru");
    }

    private BibleQuoteContainer quotes(String ref) throws Exception {
        return new BibleQuoteContainer(ref, formatter);
    }

    @Test
    public void aRangeAcrossChaptersRunsOnWhereTheChapterEnds() throws Exception {
        // The range crosses into chapter 2, so the text runs from verse 5 to chapter 1's last
        // verse (10 here), then a "[Глава 2]" heading and verses 1 and 2. The begin fields give
        // the quote's first book, chapter and verse.
        BibleQuote quote = quotes("1 John 1:5-2:2").first();

        assertEquals("1 Ин 1:5-2:2", quote.ref);
        assertTrue(quote.text.startsWith("[Глава 1]\n5 1 Ин 1:5\n"));
        assertTrue(quote.text.endsWith("10 1 Ин 1:10\n\n[Глава 2]\n1 1 Ин 2:1\n2 1 Ин 2:2"));
        assertEquals("1 John", quote.beginWithBook);
        assertEquals(1, quote.beginWithChapter);
        assertEquals(5, quote.beginWithVerse);
    }

    @Test
    public void gapsGetAnEllipsisAndOverlapsAreReadOnce() throws Exception {
        // Verses 7:1-53 are skipped, so the chapter 7 heading is followed by " <...> " before
        // verse 54.
        BibleQuote acts = quotes("Acts 6:8-10; 7:54-59").first();
        assertEquals("Деян 6:8-10; 7:54-59", acts.ref);
        assertTrue(acts.text.contains("10 Деян 6:10\n\n[Глава 7]\n <...> 54 Деян 7:54"));

        // In the ref, 7-8, 8-9 and 10 join into one run, 7-10, while the skipped verses 3 and 5-6
        // keep 2 and 4 apart.
        BibleQuote psalm = quotes("Ps 40:2, 4, 7-8, 8-9, 10").first();
        assertEquals("Пс 40:2, 4, 7-10", psalm.ref);
        assertTrue(psalm.text.startsWith("[Псалом 40]\n2 Пс 40:2\n <...> 4 Пс 40:4\n <...> 7 Пс 40:7\n8 Пс 40:8\n9"));
        // The first and last index of verse 8 match, so the overlap of 7-8 and 8-9 puts it in the
        // text once.
        assertEquals(psalm.text.indexOf("8 Пс 40:8"), psalm.text.lastIndexOf("8 Пс 40:8"));

        // With no formatter, verses are joined by spaces and a gap becomes " ...\n"; niceText adds
        // the closing period.
        BibleQuote plain = new BibleQuoteContainer("Judg 13:2-3, 24", null).first();
        assertEquals("Суд 13:2 Суд 13:3 ...\nСуд 13:24", plain.text);
        assertEquals("Суд 13:2 Суд 13:3 ...\nСуд 13:24.", plain.niceText());
    }

    @Test
    public void optionsAndParts() throws Exception {
        // "or" gives alternatives within one list, so there is one list that holds two options.
        BibleQuoteContainer options = quotes("Matt 1:1-25 or 1:18-25");
        assertEquals(1, options.listCount());
        assertEquals(2, options.getOptions(0).size());
        assertEquals("Мф 1:18-25", options.getOptions(0).get(1).ref);

        // Numbered parts and "and" each start a new list: three lists with one option each.
        BibleQuoteContainer parts = quotes("1) Luke 2:14 2) Luke 2:32 and Heb 1:1-2");
        assertEquals(3, parts.listCount());
        assertEquals("Лк 2:32", parts.getOptions(1).get(0).ref);
        assertEquals("Евр 1:1-2", parts.getOptions(2).get(0).ref);
        assertTrue(!parts.containsSingleQuote() && quotes("Luke 2:14").containsSingleQuote());
    }

    @Test
    public void aWholeChapter() throws Exception {
        // The book and chapter constructor quotes the whole chapter; Psalm 2 has 12 verses.
        BibleQuote psalm = new BibleQuoteContainer("Ps", 2, formatter).first();

        assertEquals("Пс 2:1-12", psalm.ref);
        assertTrue(psalm.text.startsWith("[Псалом 2]\n1 Пс 2:1\n2 Пс 2:2"));
        assertTrue(psalm.text.endsWith("12 Пс 2:12"));
    }

    @Test
    public void badReferencesThrow() {
        // In order: a bare chapter range, a verse range that ends before it starts, a
        // cross-chapter range that runs backwards, an unknown book, and verse 99 of a chapter.
        String[] bad = { "Matt 5-7", "Matt 1:5-3", "Matt 2:1-1:3", "Xyz 1:1", "Matt 1:99" };
        for (String ref : bad) {
            try {
                quotes(ref);
                fail(ref);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void refStringsCompressRuns() {
        // append takes chapter, verse and the chapter's verse count: 1:5 is the last of a 5-verse
        // chapter, so the run goes on into 2:1-2 and prints as "1:4-2:2".
        RefStringBuilder acrossChapters = new RefStringBuilder("X");
        acrossChapters.append(1, 4, 5);
        acrossChapters.append(1, 5, 5);
        acrossChapters.append(2, 1, 3);
        acrossChapters.append(2, 2, 3);
        assertEquals("X 1:4-2:2", acrossChapters.toString());

        RefStringBuilder lists = new RefStringBuilder("X");
        // Consecutive verses become a range, lone verses follow after ", ", and a new chapter
        // follows after "; ".
        int[][] verses = { { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 5 }, { 1, 7 }, { 2, 1 }, { 2, 2 }, { 2, 3 }, { 2, 4 } };
        for (int[] v : verses)
            lists.append(v[0], v[1], 10);
        assertEquals("X 1:1-3, 5, 7; 2:1-4", lists.toString());

        // a range that stops before its chapter's end does not run on into the next chapter
        RefStringBuilder stop = new RefStringBuilder("X");
        // Chapter 1 has 10 verses here and the run stops at 5, so 2:1 starts a new chapter group.
        stop.append(1, 4, 10);
        stop.append(1, 5, 10);
        stop.append(2, 1, 10);
        assertEquals("X 1:4-5; 2:1", stop.toString());
    }

    @Test
    public void versesMapToTheLocaleNumbering() throws Exception {
        // Saved and restored in the finally block so the other tests read the normal data.
        IInputStreamFactory dataFactory = CsvReaderProvider.inputFactory;
        CsvReaderProvider.inputFactory = file -> new FileInputStream(new File("src/test/resources/data", file.getPath()));
        try {
            RefTransformer transformer = RefTransformer.getInstance("xx");
            // An exact row in the "xx" table maps Psalm 3:1 to 3:2.
            AtomicRef exact = transformer.transformRef("Ps", new AtomicRef(3, 1));
            assertEquals(3, exact.chapter);
            assertEquals(2, exact.intVerse);
            // a verse-0 row maps a whole chapter by an offset
            AtomicRef shifted = transformer.transformRef("Ps", new AtomicRef(10, 5));
            // The offset applies to every verse of chapter 10: 10:5 becomes 9:26, one chapter down
            // and 21 verses up.
            assertEquals(9, shifted.chapter);
            assertEquals(26, shifted.intVerse);
            // A chapter with no row and a book missing from the table come back unchanged, while
            // verse 0 of a mapped chapter throws.
            assertEquals(new AtomicRef(4, 1), transformer.transformRef("Ps", new AtomicRef(4, 1)));
            assertEquals(new AtomicRef(3, 1), transformer.transformRef("Gen", new AtomicRef(3, 1)));
            try {
                transformer.transformRef("Ps", new AtomicRef(3, 0));
                fail();
            } catch (Exception expected) {
            }
        } finally {
            CsvReaderProvider.inputFactory = dataFactory;
        }
    }
}
