/*
 * Static access to per-locale CSV tables. Book, chapter-count and verse-count tables are read from
 * the "tables" folder, and chapter texts from "bible_<locale>". bibleMap and verseCountMap keep
 * one CsvMap per locale in static maps and load a file only on its first request. getBooks reads
 * the chapter-count table again on every call. loadChapter and verseCount first turn a book key
 * into a file prefix through bibleMap, then build a file name or lookup key from it.
 */
package ru.zaltanix.bible;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.calnovan.CsvMap;

public class BibleData {
    /**
     * Cache keyed by locale code. Entries are never removed, so each table is read at most once
     * per locale while the class is loaded.
     */
    private static Map<String, CsvMap> _bibleMaps = new TreeMap<>();
    private static Map<String, CsvMap> _verseCountMaps = new TreeMap<>();

    /**
     * Возвращает список книг Библии с количеством глав
     * и информацией, является ли она частью Нового Завета.
     *
     * @param locale Код языка
     * @return Список книг
     */
    public static List<BibleBookData> getBooks(String locale) {
        List<BibleBookData> res = new ArrayList<>();

        // Any failure is swallowed: a missing file, a non-numeric "#" or chapter count, or a book
        // absent from the chapter-count table. A failure in the first loop returns an empty list.
        // A failure in the second loop returns the books added before it.
        try {
            // Keyed by the "#" column, so the second loop visits books in numeric order, not in
            // the table's key order. Books with the same number overwrite one another.
            Map<Integer, BibleBookData> intermed = new TreeMap<>();

            CsvMap bibleMap = bibleMap(locale);
            String fileName = String.format("chapter_count_%s.csv", locale);
            File f = new File("tables", fileName);
            CsvMap chapterCount = new CsvMap(f);

            for (String key : bibleMap.keySet()) {
                int number = Integer.parseInt(bibleMap.get(key, "#"));
                BibleBookData data = new BibleBookData();
                data.setName(key);
                data.setLocalName(bibleMap.get(key, "local_name"));
                data.setReference(bibleMap.get(key, "reference"));
                data.setLocalReference(bibleMap.get(key, "local_name_short"));

                intermed.put(number, data);
            }

            // Turns on at the book whose reference is "Matt" and never turns off, so that book and
            // every book numbered after it count as New Testament. If no book has that reference,
            // all books are marked false.
            boolean isNewTestament = false;
            for (int key : intermed.keySet()) {
                BibleBookData data = intermed.get(key);
                String ref = data.getReference();

                // Matthew - начало Нового Завета
                if (ref.equals("Matt"))
                    isNewTestament = true;

                data.setIsNewTestament(isNewTestament);

                // A missing entry gives null, and Integer.parseInt(null) throws
                // NumberFormatException, which ends the loop through the catch below.
                String chapters = chapterCount.get(data.getReference());
                data.setChapterCount(Integer.parseInt(chapters));

                res.add(data);
            }
        } catch (Exception e)
        {
            // silently ignore
        }

        return res;
    }

    /**
     * Загружает таблицу стихов из CSV-файла для указанной главы и перевода Библии
     * @param book Книга
     * @param chapter Глава
     * @param locale Перевод Библии
     * @return Таблица стихов
     * @throws Exception
     */
    public static CsvMap loadChapter(String book, int chapter, String locale) throws Exception
    {
        String bookId = bibleMap(locale).get(book);
        if (bookId == null) throw new Exception("book not found: " + book);

        // For chapter 3 the file is "<bookId>_3.csv" inside "bible_<locale>".
        String name = String.format("%s_%d.csv", bookId, chapter);
        return new CsvMap(new File("bible_" + locale, name));
    }

    public static CsvMap bibleMap(String locale) throws Exception {
        // Lazy
        if (!_bibleMaps.containsKey(locale)) {
            String fileName = String.format("bible_%s.csv", locale);
            _bibleMaps.put(locale, new CsvMap(new File("tables", fileName)));
        }

        return _bibleMaps.get(locale);
    }

    // Количество стихов в указанной главе книги для данной локали
    public static int verseCount(String locale, String book, int chapter) throws Exception {
        String ref = bibleMap(locale).get(book);
        if (ref == null) throw new Exception("book not found: " + book);

        // For chapter 3 the key is "<ref>_3", the same prefix-and-number form as the chapter file
        // names.
        String lookup = String.format("%s_%d", ref, chapter);
        String verses = verseCountMap(locale).get(lookup);
        if (verses == null) throw new Exception(String.format("chapter %d not found in %s", chapter, ref));

        return Integer.parseInt(verses);
    }

    private static CsvMap verseCountMap(String locale) throws Exception {
        // Lazy
        if (!_verseCountMaps.containsKey(locale)) {
            String fileName = String.format("verse_count_%s.csv", locale);
            _verseCountMaps.put(locale, new CsvMap(new File("tables", fileName)));
        }

        return _verseCountMaps.get(locale);
    }

}
