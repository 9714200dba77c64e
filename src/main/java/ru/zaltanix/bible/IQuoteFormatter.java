/*
 * Supplies the strings placed around verses, chapter headings and verse gaps.
 */
package ru.zaltanix.bible;

public interface IQuoteFormatter {
    String verseStartString(int chapter, int verse);
    String chapterString(int chapter, boolean psalm);
    String ellipsisDelimiter();
    String verseEndString();
}
