/*
 * Searches for a lowercase substring across every verse of every book returned by getBooks,
 * chapter by chapter and in book order. Each match is reported to the listener as a FullRef
 * carrying the verse text. Progress is measured in chapters and reported as a percentage before
 * each book. The scan stops early on cancellation or once the match count exceeds the limit. A
 * normal end sends progress 100 and then onComplete.
 */
package ru.zaltanix.bible;

import java.util.List;
import java.util.Locale;

import ru.calnovan.CsvMap;

public class BibleSearch {

    public static void search(String locale, String searchQuery, int limit, IBibleSearchListener listener)
    {
        // An empty query is reported only through onError. onComplete is not called.
        if (searchQuery.isEmpty())
        {
            listener.onError(new RuntimeException("empty query"));
            return;
        }

        // getBooks swallows its own errors. An unreadable table therefore gives an empty list, and
        // the search ends at once with progress 100.
        List<BibleBookData> books = BibleData.getBooks(locale);
        // The query and each verse are lowercased with the same locale, so the match ignores case
        // under that language's rules.
        Locale l = new Locale(locale);
        searchQuery = searchQuery.toLowerCase(l);

        int progress = 0;
        int alltotal = 0;

        for (BibleBookData book : books) {
            alltotal += book.getChapterCount();
        }

        try {
            int found = 0;
            for (BibleBookData book : books) {
                // Integer percentage of chapters scanned so far. For example, 50 of 1189 chapters
                // gives 50 * 100 / 1189 = 4.
                listener.onProgress(progress * 100 / alltotal);

                for (int chapterNum = 1; chapterNum <= book.getChapterCount() && found <= limit; chapterNum++) {
                    if (listener.isCancelled()) {
                        listener.onComplete();
                        return;
                    }
                    CsvMap chapter = BibleData.loadChapter(book.getReference(), chapterNum, locale);
                    for (int verseNum = 1; verseNum <= chapter.size(); verseNum++) {
                        // Verse keys run from "1" to the chapter's size. A missing key gives null,
                        // and the NullPointerException that follows is reported through onError.
                        String verse = chapter.get(Integer.toString(verseNum));
                        if (verse.toLowerCase(l).contains(searchQuery)) {
                            listener.onItemFound(new FullRef(book, chapterNum, verseNum).withText(verse));
                            // Cancellation is checked after a match and before each chapter, and
                            // ends with onComplete, not onError. This break leaves the verse loop,
                            // and the chapter loop's condition ends the book.
                            if (++found > limit)
                                break;
                            else if (listener.isCancelled()) {
                                listener.onComplete();
                                return;
                            }
                        }
                    }

                    // Counts only chapters the loop finished, so a chapter left by the limit break
                    // is not counted.
                    progress++;
                }

                // Лимит проверяется после каждой книги
                if (found > limit)
                    break;
            }
        }
        catch (Exception e) {
            // After a failure the listener gets neither the final progress of 100 nor onComplete.
            listener.onError(e);
            return;
        }
        listener.onProgress(100);
        listener.onComplete();
    }
}
