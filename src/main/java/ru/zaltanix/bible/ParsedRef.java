/*
 * Parses reference text into groups of alternative references. parse splits the text into groups
 * at "and" and at markers such as "1)", then splits each group at " or ". The constructor
 * separates the book from the verse part. parseVerseList expands commas and ranges into single
 * AtomicRef entries. An entry with verse 0 stands for a whole chapter. lastBook carries from one
 * reference to the next, across groups too, so a reference without a book reuses the previous
 * book.
 */
package ru.zaltanix.bible;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс для внутреннего использования, разбирает строку запроса
 */
class ParsedRef {
    /**
     * The lookbehind and lookahead keep each delimiter as its own token. For example, "1,5-7" with
     * "[-+,;]" splits into "1", ",", "5", "-", "7".
     */
    private final static String WITH_DELIMITER = "((?<=%1$s)|(?=%1$s))";
    final String book;
    final List<AtomicRef> verses;
    final boolean skipTransform;

    ParsedRef(String lastBook, String reference) throws Exception {
        // Example: John 3:1 (!)
        String[] bookVerses = reference.split("(?<=[a-zA-Z])\\s", 2);
        if (bookVerses.length == 1 && lastBook != null) {
            book = lastBook;
            verses = parseVerseList(reference);
        }
        else if (bookVerses.length == 2) {
            book = bookVerses[0];
            verses = parseVerseList(bookVerses[1]);
        }
        else
            throw new Exception(String.format("Bad ref: '%s' (%d tokens)", reference, bookVerses.length));

        // A reference ending in "!" sets skipTransform.
        skipTransform = reference.endsWith("!");
    }

    static ParsedRefContainer parse(String text) throws Exception {
        ParsedRefContainer container = new ParsedRefContainer();

        // Leading text before a marker such as "1)" gives an empty segment, which the check below
        // skips.
        String[] alternateRefs = text.split("\\d+\\)|and");

        String lastBook = null;
        for (String alternateRef : alternateRefs) {
            if (alternateRef.trim().isEmpty()) continue;

            String[] refs = alternateRef.split(" or ");

            container.addList();

            for (String refText : refs) {
                refText = refText.trim();
                if (refText.isEmpty()) continue;

                ParsedRef ref = new ParsedRef(lastBook, refText);
                lastBook = ref.book;
                container.addRef(ref);
            }
        }
        return container;
    }

    /**
     * Разбирает строку типа "1,5-7,11" в список ссылок типа "1,5,6,7,11"
     * @param v - строка ссылок
     * @return  - список ссылок
     * @throws Exception
     */
    private List<AtomicRef> parseVerseList(String v) throws Exception
    {
        List<AtomicRef> result = new ArrayList<>();

        String pattern = String.format(WITH_DELIMITER, "[-+,;]");
        // Whitespace is removed first, so "3:1 - 5" tokenizes the same way as "3:1-5".
        String[] items = v.replaceAll("\\s", "").split(pattern);

        AtomicRef previous = null;
        char op = '+';
        for (String item : items) {
            // Delimiter tokens only set the operator for the next number. When delimiters follow
            // one another, the last one wins.
            switch (item.charAt(0)) {
                case '-':
                    op = '-';
                    continue;
                case '+':
                case ',':
                case ';':
                    op = '+';
                    continue;
                default:
                    break;
            }

            // A bare number such as "18" yields chapter 0 and takes the previous chapter. For
            // example, "3:16,18" gives 3:16 and 3:18.
            AtomicRef current = new AtomicRef(item);
            if (current.chapter == 0) {
                if (previous == null)
                    throw new Exception("No chapter specified: " + v);

                // Фактически это "кавычка"!
                current.chapter = previous.chapter;
            }

            // За последним элементом прибавляем очередной через запятую
            if (op == '+') {
                // Only the immediately preceding entry is compared. "3:1,3:1" keeps one entry, but
                // "3:1,2,1" keeps both 3:1 entries.
                if (!isLastElementEqual(result, current))
                    result.add(current);
            }
            // К последнему элементу прибавляем все, что до следующего
            else if (op == '-') {
                // Добавляем целиком все главы от предыдущей до текущей (не включая текущую)
                if (current.chapter < previous.chapter)
                    throw new Exception("wrong chapter order");

                // "3:16-5:2" adds whole-chapter entries for 3 and 4, then 5:1, then 5:2.
                for (int chapter = previous.chapter; chapter < current.chapter; ++ chapter)
                    result.add(new AtomicRef(chapter, null));

                // In the same chapter, "3:5-7" starts at 6, adding 3:6 and then 3:7. Across
                // chapters it starts at verse 1.
                int beginVerse = current.chapter == previous.chapter ? previous.intVerse + 1 : 1;

                if (current.intVerse < beginVerse)
                    throw new Exception("wrong verse order");

                // Прибавляем все стихи между отмеченными
                for (int verse = beginVerse; verse < current.intVerse; ++verse)
                    result.add(new AtomicRef(current.chapter, Integer.toString(verse)));

                result.add(current);
            }
            else
                throw new Exception("Op is invalid");

            previous = current;
        }
        return result;
    }

    /**
     * Compares by chapter and numeric verse through AtomicRef.equals.
     */
    private boolean isLastElementEqual(List<AtomicRef> list, AtomicRef element) {
        return list.size() > 0 && list.get(list.size()-1).equals(element);
    }
}
