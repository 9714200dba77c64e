package ru.zaltanix.bible;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.calnovan.CsvMap;
import ru.calnovan.Translator;

/**
 * Тривиально - контейнер для цитат. Может содержать варианты.
 */
public class BibleQuoteContainer {
    /**
     * Outer list: parts joined by "and" or numbering; inner list: the " or " options for one part.
     * addQuote writes to the last list, so addList must come first.
     */
    private List<List<BibleQuote>> _quotes = new ArrayList<>();
    private final IQuoteFormatter _formatter;
    private final RefTransformer _transformer;

    public BibleQuoteContainer(String ref, IQuoteFormatter formatter) throws Exception {
        _formatter = formatter;
        _transformer = RefTransformer.getInstance(Translator.getLocale());

        // Разбираем мультиссылки типа
        // Mark 10:46-52; Luke 18:35-43 and Matt 20:29-34 или Luke 6:12-16; Mark 3:13-19
        ParsedRefContainer container = ParsedRef.parse(ref);

        // Получаем сами цитаты
        for (List<ParsedRef> list : container) {
            addList();

            for (ParsedRef r : list) {
                addQuote(getQuote(r.book, r.verses, r.skipTransform));
            }
        }
    }

    public BibleQuoteContainer(String book, int chapter, IQuoteFormatter formatter) throws Exception {
        _formatter = formatter;
        _transformer = RefTransformer.getInstance(Translator.getLocale());

        List<AtomicRef> list = new ArrayList<>();
        // A null verse means the whole chapter; skipTransform is true, so the chapter number is
        // used as is for the current locale.
        list.add(new AtomicRef(chapter, null));

        addList();
        addQuote(getQuote(book, list, true));
    }

    public BibleQuote first() {
        // Throws if nothing was added.
        return _quotes.get(0).get(0);
    }

    public boolean containsSingleQuote() {
        return _quotes.size() == 1 && _quotes.get(0).size() == 1;
    }

    public int listCount() {
        return _quotes.size();
    }

    public List<BibleQuote> getOptions(int index) {
        return _quotes.get(index);
    }

    /**
     * Проверяет указанную цитату и возвращает собственно Библейский отрывок с номерами стихов
     * @param book
     * @param verses
     * @param skipTransform
     * @return
     */
    private BibleQuote getQuote(String book, List<AtomicRef> verses, boolean skipTransform) throws Exception {
        // Without a formatter, verses are joined by spaces and gaps are marked with "...\n".
        String separator = _formatter != null ? "\n" : " ";
        String ellipsis = _formatter != null ? _formatter.ellipsisDelimiter() : "...\n";

        CsvMap chapterVerses = null;

        Set<AtomicRef> processed = new HashSet<>();
        StringBuilder verseString = new StringBuilder();
        String localBook = BibleData.bibleMap(Translator.getLocale()).get(book, 4);
        if (localBook == null) throw new Exception("Unknown book: " + book);
        RefStringBuilder refString = new RefStringBuilder(localBook);

        int beginChapter = -1, beginVerse = -1, lastVerse = -1, lastChapter = -1;
        // 0 means no chapter is loaded yet, so the first item always loads one.
        int loadedChapter = 0;
        // Verse after which the next whole-chapter item resumes. Parsing "3:5-4:2" yields 3:5, all
        // of 3, 4:1, 4:2; override makes "all of 3" start at 3:6 instead of repeating 3:1-5.
        int override = 0;
        int lastMax = 0;

        for (int idx = 0; idx < verses.size(); ++idx) {
            AtomicRef item = verses.get(idx);

            // With skipTransform the chapter must be loaded before the verse loop, because its
            // size bounds a whole-chapter item.
            if (loadedChapter != item.chapter && skipTransform) {
                loadedChapter = item.chapter;
                chapterVerses = loadChapter(book, loadedChapter, verseString);
            }

            int loop = 0, until = 0;
            if (item.intVerse > 0)
                loop = until = override = item.intVerse;
            else {
                loop = override + 1;
                // Without skipTransform the numbers are English ones and each verse is mapped
                // below, so the bound comes from the English verse count.
                until = skipTransform ? chapterVerses.size() : BibleData.verseCount("en", book, item.chapter);
                override = 0;
            }

            for (int verseIdx = loop; verseIdx <= until; ++verseIdx) {
                AtomicRef nextItem = new AtomicRef(item.chapter, verseIdx);

                // Некоторые главы/стихи в разных локалях не только отличаются номером главы, но и
                // разбиты на части по-разному! Тут мы эти случаи приводим к нужной локали
                if (!skipTransform)
                    nextItem = _transformer.transformRef(book, nextItem);

                // Если в отрывках Библии внахлёст указаны одинаковые стихи, пропускаем
                if (processed.contains(nextItem))
                    continue;

                processed.add(nextItem);

                // Установим начальные значения
                if (beginChapter < 0) beginChapter = nextItem.chapter;
                if (beginVerse < 0) beginVerse = nextItem.intVerse;

                // Загрузка нужной главы?
                if (loadedChapter != nextItem.chapter && !skipTransform) {
                    // Loaded only after the transform, because the mapped verse can sit in another
                    // chapter.
                    loadedChapter = nextItem.chapter;
                    chapterVerses = loadChapter(book, loadedChapter, verseString);
                }

                // Запрос на стих
                String verse = getVerse(chapterVerses, nextItem.intVerse);
                if (verseString.length() > 0) verseString.append(separator);

                boolean hasEllipsis = false;
                // No ellipsis before the first verse. Across chapters, 3:36 then 4:1 runs on only
                // if chapter 3's table has 36 verses; 3:35 then 4:1, or 3:36 then 4:2, gets one.
                if (lastVerse > 0 && lastChapter > 0) {
                    if (lastChapter == nextItem.chapter)
                        // same chapter
                        hasEllipsis = lastVerse != nextItem.intVerse - 1;
                    else
                        // different chapter: check, first verse does not start from the beginning of the chapter
                        // check, previous chapter does not end with the last verse
                        hasEllipsis = lastChapter != nextItem.chapter - 1 || nextItem.intVerse != 1 || lastVerse != lastMax;
                }

                if (hasEllipsis)
                    verseString.append(ellipsis);

                // Номер стиха перед текстом
                if (_formatter != null)
                    verseString.append(_formatter.verseStartString(loadedChapter, nextItem.intVerse));

                verseString.append(verse);

                if (_formatter != null)
                    verseString.append(_formatter.verseEndString());

                refString.append(loadedChapter, nextItem.intVerse, chapterVerses.size());
                lastChapter = nextItem.chapter;
                lastVerse = nextItem.intVerse;
                // Size of the table just used; the next verse's ellipsis check reads it.
                lastMax = chapterVerses.size();
            }
        }

        return new BibleQuote(refString.toString(), verseString.toString(), book, beginChapter, beginVerse);
    }

    private CsvMap loadChapter(String book, int loadedChapter, StringBuilder verseString) throws Exception {
        // The header is written whenever a chapter is loaded, so a quote that crosses chapters
        // gets one per chapter.
        if (_formatter != null) {
            if (verseString.length() > 0)
                verseString.append('\n');

            // Both spellings of the Psalms key get the psalm header.
            boolean isPsalm = book.equals("Ps") || book.equals("Psalm");
            verseString.append(_formatter.chapterString(loadedChapter, isPsalm));
        }
        return BibleData.loadChapter(book, loadedChapter, Translator.getLocale());
    }

    /**
     * Запрашивает по номеру стиха из таблицы его содержимое! Номер берётся так, как он есть без учёта
     * номера стиха в книге.
     * @param table  - таблица соответствий стих->содержимое
     * @param verse - номер стиха в таблице
     * @return
     * @throws Exception
     */
    private String getVerse(CsvMap table, int verse) throws Exception {
        // Keyed by the verse number as text, e.g. "16"; a missing key throws with the file path
        // instead of returning null.
        String res = table.get(Integer.toString(verse));
        if (res == null) throw new Exception(String.format("Could not get verse %d from %s", verse, table.source.getCanonicalPath()));
        return res;
    }

    public void addList() {
        _quotes.add(new ArrayList<BibleQuote>());
    }

    public void addQuote(BibleQuote quote) {
        _quotes.get(_quotes.size()-1).add(quote);
    }
}
