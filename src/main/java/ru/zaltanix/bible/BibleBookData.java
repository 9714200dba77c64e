/*
 * A plain holder for one Bible book: English name, local name, short reference, local short
 * reference, chapter count and whether it belongs to the New Testament. BibleData.getBooks fills
 * it through the setters. Nothing is validated, and fields stay null, 0 or false until set.
 */
package ru.zaltanix.bible;

/**
 * Информация о книге Библии.
 * Здесь же содержится информация о том, что это Новый/Старый Завет.
 */
public class BibleBookData {
    private String _name;
    private String _localName;
    /**
     * Short reference: BibleData.getBooks uses it as the key in the chapter-count table, and
     * BibleSearch passes it to BibleData.loadChapter.
     */
    private String _reference;
    private String _localReference;
    /**
     * Stays 0 until set, and BibleSearch scans chapters 1 through this value, so a book with 0
     * chapters is skipped.
     */
    private int _chapterCount;
    private boolean _isNewTestament;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getLocalName() {
        return _localName;
    }

    public void setLocalName(String localName) {
        this._localName = localName;
    }

    public String getReference() {
        return _reference;
    }

    public void setReference(String reference) {
        this._reference = reference;
    }

    public String getLocalReference() {
        return _localReference;
    }

    public void setLocalReference(String localReference) {
        this._localReference = localReference;
    }

    public int getChapterCount() {
        return _chapterCount;
    }

    public void setChapterCount(int chapterCount) {
        this._chapterCount = chapterCount;
    }

    public boolean isNewTestament() {
        return _isNewTestament;
    }

    public void setIsNewTestament(boolean isNewTestament) {
        this._isNewTestament = isNewTestament;
    }
}
