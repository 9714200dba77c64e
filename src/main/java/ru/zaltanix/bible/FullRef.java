package ru.zaltanix.bible;

/**
 * Расширенная версия ссылки, помимо номеров глав и отрывков содержит
 * книгу в которой она расположена и содержит библейский отрывок.
 */
public class FullRef {
    private final BibleBookData _book;
    /**
     * Stays null until withText is called.
     */
    private String _text = null;
    private final AtomicRef _ref;

    public FullRef(BibleBookData book, AtomicRef ref)
    {
        _book = book;
        _ref = ref;
    }

    public FullRef(BibleBookData book, int chapter, int verse)
    {
        _book = book;
        _ref = new AtomicRef(chapter, verse);
    }


    /**
     * Returns this, so the text can be attached in the same expression that creates the reference.
     */
    FullRef withText(String text)
    {
        _text = text;
        return this;
    }

    public int verse()
    {
        return _ref.intVerse;
    }

    public int chapter()
    {
        return _ref.chapter;
    }

    public String bookRef()
    {
        return _book.getReference();
    }

    public BibleBookData book()
    {
        return _book;
    }

    public String text()
    {
        return _text;
    }
}
