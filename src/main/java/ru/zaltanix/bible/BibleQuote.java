/*
 * Holds the result of one quote: the reference string, the quote text with surrounding whitespace
 * trimmed, and the book, chapter and verse where the quote starts.
 */
package ru.zaltanix.bible;

// Результат чтения Б.С. по ссылке
public class BibleQuote {
    public final String beginWithBook;
    public final int beginWithChapter;
    public final int beginWithVerse;

    public final String ref, text;

    public BibleQuote(String ref, String text, String beginWithBook, int beginWithChapter, int beginWithVerse) {
        this.ref = ref;
        // Trimming means niceText checks the last visible character. A null text throws
        // NullPointerException here.
        this.text = text.trim();
        this.beginWithBook = beginWithBook;
        this.beginWithChapter = beginWithChapter;
        this.beginWithVerse = beginWithVerse;
    }

    /**
     * Adds a period only when the text ends with a letter or digit. For example, "was light"
     * becomes "was light.", while "was light!" stays unchanged.
     */
    public String niceText() {
        if (endsWithAlpha(text))
            return text + ".";
        else
            return text;
    }

    private boolean endsWithAlpha(String s) {
        if (s.isEmpty()) return false;
        char c = s.charAt(s.length()-1);
        return Character.isLetterOrDigit(c);
    }
}
