/*
 * Carries a BibleBookData through an Android Parcel. writeToParcel writes five fields, and the
 * Parcel constructor, reached through CREATOR, reads them back into a fresh BibleBookData.
 */
package ru.zaltanix.lectionary.model

import android.os.Parcel
import android.os.Parcelable
import ru.zaltanix.bible.BibleBookData

class ParcelableBookData(val data: BibleBookData) : Parcelable
{
    // Reads must follow the same order and types as writeToParcel. The boolean travels as an int,
    // with 1 meaning New Testament.
    constructor(parcel: Parcel) : this(BibleBookData())
    {
        data.localName = parcel.readString()
        data.reference = parcel.readString()
        data.localReference = parcel.readString()
        data.chapterCount = parcel.readInt()
        data.setIsNewTestament(parcel.readInt() == 1)
    }

    override fun describeContents(): Int
    {
        // No file descriptors are written, so no content flags are reported.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.writeString(data.localName)
        parcel.writeString(data.reference)
        parcel.writeString(data.localReference)
        parcel.writeInt(data.chapterCount)
        parcel.writeInt(if (data.isNewTestament) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<ParcelableBookData>
    {
        override fun createFromParcel(parcel: Parcel): ParcelableBookData
        {
            return ParcelableBookData(parcel)
        }

        override fun newArray(size: Int): Array<ParcelableBookData?>
        {
            return arrayOfNulls(size)
        }
    }
}
