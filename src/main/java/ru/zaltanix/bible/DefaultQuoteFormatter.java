/*
 * Plain-text formatting: a verse number before each verse, a bracketed translated chapter or psalm
 * heading on a new line, " <...> " between verses that are not consecutive, and nothing after a
 * verse.
 */
package ru.zaltanix.bible;

import ru.calnovan.Translator;

public class DefaultQuoteFormatter implements IQuoteFormatter {

    @Override
    public String verseStartString(int chapter, int verse) {
        // The chapter is ignored. Verse 5 gives "5 ".
        return String.format("%d ", verse);
    }

    @Override
    public String chapterString(int chapter, boolean psalm) {
        String name = psalm ? Translator.tr("Psalm") : Translator.tr("Chapter");
        // Chapter 3 of an ordinary book gives a newline followed by "[", the translated "Chapter"
        // label, " 3]".
        return String.format("\n[%s %d]", name, chapter);
    }

    @Override
    public String ellipsisDelimiter() {
        return " <...> ";
    }

    @Override
    public String verseEndString() {
        return "";
    }
}
