/*
 * Loads the book list for a fixed locale once, at construction, and splits it into Old and New
 * Testament lists in source order. It also offers lookups by reference, name or local name. The
 * search method runs BibleSearch on a background executor and returns at once with a TaskHandler.
 * Matches, progress and completion arrive as SearchEvent posts on the default EventBus, so callers
 * subscribe to receive results. Cancelling through the returned handler is what the running search
 * checks.
 */
package ru.zaltanix.lectionary.model

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.util.AsyncExecutor
import ru.zaltanix.bible.BibleBookData
import ru.zaltanix.bible.BibleData
import ru.zaltanix.bible.BibleSearch
import ru.zaltanix.bible.FullRef
import ru.zaltanix.bible.IBibleSearchListener
import ru.zaltanix.lectionary.util.ITaskHandler
import ru.zaltanix.lectionary.util.TaskHandler

class BibleModel {
    private val bookList: List<BibleBookData>
    private val oldTestamentBooks = ArrayList<BibleBookData>()
    private val newTestamentBooks = ArrayList<BibleBookData>()
    private val locale = "ru"

    val oldTestament: List<BibleBookData>
        get() = oldTestamentBooks

    val newTestament: List<BibleBookData>
        get() = newTestamentBooks

    init {
        // Each book goes into exactly one list, chosen by isNewTestament.
        bookList = BibleData.getBooks(locale)
        bookList.forEach { bookData ->
            if (bookData.isNewTestament) newTestamentBooks.add(bookData)
            else oldTestamentBooks.add(bookData)
        }
    }

    fun bookData(bookRef: String): BibleBookData? =
        bookList.firstOrNull { it.reference == bookRef }
    fun bookDataByName(bookName: String): BibleBookData? =
        bookList.firstOrNull { it.name == bookName }
    fun bookDataByLocalName(bookName: String): BibleBookData? =
        bookList.firstOrNull { it.localName == bookName }
    /**
     * Returns the book after bookRef and wraps around. For the last book, index is size-1, which
     * fails the test, so bookList[0] is returned; a null or unknown reference (index -1) also
     * returns bookList[0].
     */
    fun nextBookData(bookRef: String?): BibleBookData {
        val index = bookList.indexOfFirst { it.reference == bookRef }
        return if (0 <= index && index < bookList.size - 1) bookList[index + 1] else bookList[0]
    }

    /**
     * Posted by BibleSearchListener: Progress for each percentage, Item for each match, and
     * Complete with true on finish or false on error.
     */
    open class SearchEvent {
        class Progress(val percent: Int) : SearchEvent()
        class Item(val ref: FullRef) : SearchEvent()
        class Complete(val success: Boolean) : SearchEvent()
    }

    fun search(text: String): ITaskHandler {
        val task = TaskHandler()
        AsyncExecutor.create().execute {
            BibleSearch.search(locale, text, 100,
                BibleSearchListener(
                    task
                )
            )
        }
        return task
    }

    class BibleSearchListener(private val task: ITaskHandler) : IBibleSearchListener {
        /**
         * The search polls this value, so a cancel request on the returned handler lets it stop
         * early.
         */
        override fun isCancelled(): Boolean = task.isCancelRequested

        override fun onItemFound(ref: FullRef) {
            EventBus.getDefault().post(SearchEvent.Item(ref))
        }

        override fun onProgress(percent: Int) {
            EventBus.getDefault().post(SearchEvent.Progress(percent))
        }

        override fun onComplete() {
            EventBus.getDefault().post(SearchEvent.Complete(true))
        }

        /**
         * The throwable itself is not passed on; subscribers only see success = false.
         */
        override fun onError(e: Throwable) {
            EventBus.getDefault().post(SearchEvent.Complete(false))
        }
    }
}
