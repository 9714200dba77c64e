package ru.zaltanix.bible;

/**
 * Вспомогательный класс для биб. ссылок. Содержит номер главы, стиха (может быть пустым)
 * и сами эти значения в числовом виде (нужно для операций сравнения и упорядочивания)
 */
class AtomicRef implements Comparable<AtomicRef> {
    /**
     * Set to 0 by the string constructor when no chapter is given; ParsedRef then fills it from
     * the previous reference. Change it only before the object goes into a set, because equals
     * uses it.
     */
    int chapter; // Может изменяться для установления правильной ссылки!
    final String verse;
    final int intVerse;

    /**
     * Явное указание главы и стиха
     * @param chapter
     * @param verse
     */
    AtomicRef(int chapter, String verse) {
        this.chapter = chapter;
        this.verse = verse;
        // A null verse gives intVerse 0, which BibleQuoteContainer reads as the whole chapter.
        intVerse = verse != null ? parseInt(verse) : 0;
    }

    /**
     * Явное указание главы и стиха (интовый)
     * @param chapter
     * @param verse
     */
    AtomicRef(int chapter, int verse) {
        this.chapter = chapter;
        this.verse = Integer.toString(verse);
        intVerse = verse;
    }

    /**
     * Разбор строки.
     * Если строка содержит только цифры - это стих.
     * Если строка содержит несколько токенов, разделённых ":" - первый это номер главы, второй стих.
     * @param verse
     */
    AtomicRef(String verse) {
        // Limit 2 keeps anything after a second colon in the verse: "1:2:3" gives chapter 1, verse
        // "2:3", intVerse 2.
        String[] tokens = verse.split(":", 2);
        if (tokens.length == 2) {
            chapter = Integer.parseInt(tokens[0].trim());
            this.verse = tokens[1].trim();
        }
        else {
            chapter = 0; // Сюда следует вставить chapter из предыдущей ссылки!
            this.verse = tokens[0].trim();
        }
        intVerse = this.verse != null ? parseInt(this.verse) : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AtomicRef)) return false;

        AtomicRef other = (AtomicRef)obj;
        return chapter == other.chapter && intVerse == other.intVerse;
    }

    @Override
    public int hashCode() {
        return chapter * 31 + intVerse;
    }

    /**
     * Throws NumberFormatException when the text does not start with a digit or minus, since the
     * first token is then empty.
     */
    private int parseInt(String v) {
        String[] tokens = v.split("[^-\\d]+"); // "1b", "4a-b", "2,3..." => извлекаем первое число
        return Integer.parseInt(tokens[0]);
    }

    /**
     * Orders by chapter, then by verse number; letter suffixes such as "b" are ignored, as in
     * equals.
     */
    @Override
    public int compareTo(AtomicRef other) {
        if (chapter == other.chapter && intVerse == other.intVerse)
            return 0;
        else if (chapter == other.chapter)
            return intVerse <= other.intVerse ? -1 : 1;
        else
            return chapter <= other.chapter ? -1 : 1;
    }
}
