/*
 * Holds an immutable reference to a chapter and verse within a Bible book. It also carries the
 * book's reference, local name and chapter count, so it can step between chapters without looking
 * up book data. It travels as a Parcelable and is stored as a tab-separated string. Both the
 * parcel and the string write and read the five fields in the same order, and the two sides must
 * stay in step. Equality, hashing and compare look only at book and chapter.
 */
package ru.zaltanix.lectionary.model

import android.os.Parcel
import android.os.Parcelable
import ru.zaltanix.bible.BibleBookData
import java.util.Objects

class BookReference : Parcelable {
    val book: String?
    val localBook: String?
    val maxChapter: Int
    val chapter: Int
    val verse: Int 

    val localString: String
        get() = String.format("%s %d", this.localBook, this.chapter)

    constructor(book: String?, localBook: String?, maxChapter: Int, chapter: Int, verse: Int) {
        this.book = book
        this.localBook = localBook
        this.maxChapter = maxChapter
        this.chapter = chapter
        this.verse = verse
    }

    constructor(data: BibleBookData, chapter: Int, verse: Int) {
        this.book = data.reference
        this.localBook = data.localReference
        this.maxChapter = data.chapterCount
        this.chapter = chapter
        this.verse = verse
    }

    //
    // Parcelable
    //
    constructor(parcel: Parcel) {
        // Reads the fields in exactly the order writeToParcel writes them.
        this.book = parcel.readString()
        this.localBook = parcel.readString()
        this.maxChapter = parcel.readInt()
        this.chapter = parcel.readInt()
        this.verse = parcel.readInt()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(this.book)
        p.writeString(this.localBook)
        p.writeInt(this.maxChapter)
        p.writeInt(this.chapter)
        p.writeInt(this.verse)
    }

    // Serialization
    fun saveToString(): String =
        String.format("%s\t%s\t%d\t%d\t%d", this.book, this.localBook, this.maxChapter, this.chapter, this.verse)

    /**
     * At chapter 1 this returns the same object; otherwise it returns the previous chapter,
     * starting at verse 1.
     */
    fun previous(): BookReference =
        if (chapter > 1) BookReference(book, localBook, maxChapter, chapter - 1, 1) else this

    /**
     * At maxChapter this returns the same object, so stepping never goes past the last chapter.
     */
    fun next(): BookReference =
        if (chapter < maxChapter) BookReference(book, localBook, maxChapter, chapter + 1, 1) else this

    /**
     * Verse, localBook and maxChapter are ignored, so chapter 3 verse 1 equals chapter 3 verse 5
     * of the same book.
     */
    override fun equals(other: Any?): Boolean =
        other != null && other is BookReference && book == other.book && chapter == other.chapter

    override fun hashCode(): Int = Objects.hash(book, chapter)

    /**
     * Different books compare as 0, the same result as equal chapters, so this orders references
     * only within one book; chapter 5 against chapter 3 gives 1.
     */
    fun compare(other: BookReference): Int = when {
        book == other.book && chapter != other.chapter -> when {
            chapter > other.chapter -> 1
            else -> -1
        }
        else -> 0
    }

    companion object CREATOR : Parcelable.Creator<BookReference> {
        override fun createFromParcel(p: Parcel): BookReference {
            return BookReference(p)
        }

        override fun newArray(size: Int): Array<BookReference?> {
            return arrayOfNulls(size)
        }

        fun loadFromString(str: String?): BookReference? {
            val parts = str?.split('\t')
            // A null string, or any split that is not exactly five parts, returns null; a field
            // that is not a number makes toInt throw NumberFormatException.
            if (parts?.size == 5) {
                return BookReference(parts[0], parts[1], parts[2].toInt(), parts[3].toInt(), parts[4].toInt())
            }
            return null
        }
    }
}
