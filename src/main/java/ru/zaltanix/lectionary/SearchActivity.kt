/*
 * Lets the user run a text search over the Bible model and lists matching references as they
 * arrive, with the query highlighted in each row. Submitting a query clears the list, stores the
 * query and starts a search task whose handler also serves as a busy flag. Progress, items and
 * completion arrive as EventBus events on the main thread, and are received only between onStart
 * and onStop. Stopping the activity cancels any running search, and tapping a row opens
 * MainActivity at that book, chapter and verse.
 */
package ru.zaltanix.lectionary

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import ru.zaltanix.bible.FullRef
import ru.zaltanix.bible.RefStringBuilder
import ru.zaltanix.lectionary.model.BibleModel
import ru.zaltanix.lectionary.model.BookReference
import ru.zaltanix.lectionary.util.AppCompatActivityEx
import ru.zaltanix.lectionary.util.AppUtil
import ru.zaltanix.lectionary.util.ITaskHandler
import ru.zaltanix.lectionary.util.ParcelableNames

class SearchActivity : AppCompatActivityEx(), SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

    /**
     * Handle of the running search: set on submit and cleared on completion or in onStop, and used
     * to reject new submissions while it is set.
     */
    private var searchHandler: ITaskHandler? = null
    /**
     * Backing list shared with listAdapter, which reads it directly, so every change is followed
     * by notifyDataSetChanged through updateResults.
     */
    private val searchResults = ArrayList<FullRef>()
    private lateinit var listAdapter: ArrayAdapter<FullRef>
    /**
     * Query used for highlighting; getView reads it at draw time, so rows highlight the most
     * recently submitted query.
     */
    private var currentQuery: String = "?"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<SearchView>(R.id.search_view).setOnQueryTextListener(this)
        listAdapter = FullRefArrayAdapter(this, R.layout.book_list_item, R.id.list_text_view, searchResults)
        findViewById<ListView>(R.id.search_results).adapter = listAdapter
        findViewById<ListView>(R.id.search_results).setOnItemClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        stopSearch()
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onQueryTextChange(query: String): Boolean {
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false while a search runs leaves the submission to the SearchView's default
        // handling and starts nothing new.
        if (searchHandler != null) return false
        findViewById<ProgressBar>(R.id.search_progress).visibility = View.VISIBLE
        clearResults()
        currentQuery = query
        searchHandler = rootViewModel.bibleModel.search(currentQuery)
        return true
    }

    /**
     * Completion clears the handler first so the next query can be submitted; the progress bar is
     * hidden only on success, and the not-found label appears only for a successful search with no
     * items.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSearchEvent(event: BibleModel.SearchEvent) {
        when(event) {
            is BibleModel.SearchEvent.Progress -> {
                findViewById<ProgressBar>(R.id.search_progress).progress = event.percent
            }
            is BibleModel.SearchEvent.Item -> appendResult(event.ref)
            is BibleModel.SearchEvent.Complete -> {
                stopSearch()
                if (event.success) {
                    findViewById<ProgressBar>(R.id.search_progress).visibility = View.INVISIBLE
                    if (searchResults.isEmpty())
                        findViewById<TextView>(R.id.not_found).visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // ArrayAdapter reports each row's id as its position, so id indexes searchResults
        // directly.
        val ref: FullRef = searchResults[id.toInt()]
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP removes the activities above an existing MainActivity in the task, this
            // one included, so going back does not return here.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(ParcelableNames.BookRefKey, BookReference(ref.book(), ref.chapter(), ref.verse()))
        }
        AppUtil.startActivityWithRequest(this, intent, requestCode)
    }

    private fun appendResult(ref: FullRef) {
        searchResults.add(ref)
        updateResults()
    }

    private fun clearResults() {
        searchResults.clear()
        findViewById<TextView>(R.id.not_found).visibility = View.GONE
        updateResults()
    }

    private fun updateResults() {
        listAdapter.notifyDataSetChanged()// it's okay to call it each time after item added
    }

    private fun stopSearch() {
        searchHandler?.cancel()
        searchHandler = null
    }

    inner class FullRefArrayAdapter(context: Context, resource: Int, textViewResourceId: Int, objects: ArrayList<FullRef>) :
            ArrayAdapter<FullRef>(context, resource, textViewResourceId, objects) {

        /**
         * Highlight markup for Html.fromHtml: a background-coloured span on Android N and later, a
         * font colour tag on older versions.
         */
        val spanStart = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) "<span style='background-color:#f3f300;'>" else "<font color='#808000'>"
        val spanEnd = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) "</span>" else "</font>"

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            // Each row shows the bold reference on the first line and the verse text with
            // highlights below it.
            getItem(position)?.let { ref ->
                val refString = RefStringBuilder(ref).toString()
                val html = StringBuilder()
                var i = 0
                // Wrap every case-insensitive occurrence of the query in a highlight span
                while (true) {
                    // Example: text "One and one" with query "one" matches at 0 and 8; the
                    // original casing is copied into the spans, and i moves past each match so
                    // matches never overlap.
                    val j = ref.text().indexOf(currentQuery, i, true)
                    if (j < 0) {
                        html.append(ref.text().substring(i))
                        break
                    } else {
                        html.append(ref.text().substring(i, j))
                        html.append(spanStart)
                        html.append(ref.text().substring(j, j + currentQuery.length))
                        html.append(spanEnd)
                        i = j + currentQuery.length
                    }
                }
                view.findViewById<TextView>(R.id.list_text_view).let { text: TextView ->
                    text.text = Html.fromHtml("<b>$refString</b><br>" + html)
                }
            }
            return view
        }
    }

}
