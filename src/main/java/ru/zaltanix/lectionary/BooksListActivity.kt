/*
 * Lists Bible books across three tabs whose positions map directly to ViewFlipper child indices:
 * old testament, new testament and a filterable search list over both. Tapping a book in any list
 * resolves its BibleBookData and starts ChaptersListActivity with it parceled in the intent; the
 * menu's search item opens SearchActivity instead. Both launches go through
 * AppUtil.startActivityWithRequest with the inherited requestCode.
 */
package ru.zaltanix.lectionary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.SearchView
import android.widget.ViewFlipper
import com.google.android.material.tabs.TabLayout
import ru.zaltanix.lectionary.model.ParcelableBookData
import ru.zaltanix.lectionary.util.AppUtil
import ru.zaltanix.lectionary.util.HomeCompatActivity
import ru.zaltanix.lectionary.util.ParcelableNames

class BooksListActivity : HomeCompatActivity(), AdapterView.OnItemClickListener {

    private lateinit var inputManager: InputMethodManager
    /**
     * Kept as a field because the query listener filters it and onItemClick reads the filtered
     * names back from it.
     */
    private lateinit var searchListAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_books_list)

        inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The second tab is selected before the listener is attached, so the flipper child is set
        // by hand on the next line to match it.
        findViewById<TabLayout>(R.id.tab_layout)!!.getTabAt(1)?.select()
        findViewById<ViewFlipper>(R.id.book_switcher)!!.displayedChild = 1

        findViewById<TabLayout>(R.id.tab_layout)!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to child 0.
                findViewById<ViewFlipper>(R.id.book_switcher)!!.displayedChild = tab?.position ?: 0

                // Special handling for search tab
                if (tab?.position == 2) {
                    findViewById<SearchView>(R.id.search_view)!!.requestFocusFromTouch()
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Prepare old testament list view
        run {
            val adapter = ArrayAdapter(
                this, R.layout.book_list_item, R.id.book_name,
                rootViewModel.bibleModel.oldTestament.map { it.localName }
            )

            findViewById<ListView>(R.id.list_view_old)!!.adapter = adapter
            findViewById<ListView>(R.id.list_view_old)!!.onItemClickListener = this
        }

        // Prepare new testament list view
        run {
            val adapter = ArrayAdapter<String>(
                this, R.layout.book_list_item, R.id.book_name,
                rootViewModel.bibleModel.newTestament.map { it.localName }
            )

            findViewById<ListView>(R.id.list_view_new)!!.adapter = adapter
            findViewById<ListView>(R.id.list_view_new)!!.onItemClickListener = this
        }

        // Prepare search list view
        run {
            // Old testament names come first, then new testament names, so unfiltered positions
            // follow that combined order.
            val adapter = ArrayAdapter(
                this, R.layout.book_list_item, R.id.book_name,
                rootViewModel.bibleModel.oldTestament.map { it.localName } +
                    rootViewModel.bibleModel.newTestament.map { it.localName }
            )

            searchListAdapter = adapter

            findViewById<ListView>(R.id.list_search_results)!!.adapter = adapter
            findViewById<ListView>(R.id.list_search_results)!!.onItemClickListener = this
        }

        // Handle search actions
        findViewById<SearchView>(R.id.search_view)!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView's default behaviour.
            override fun onQueryTextSubmit(s: String?): Boolean = false

            override fun onQueryTextChange(s: String?): Boolean {
                // Filter search results
                searchListAdapter.filter.filter(s)
                return false
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                val intent = Intent(this, SearchActivity::class.java)
                AppUtil.startActivityWithRequest(this, intent, requestCode)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The row id is used as the index; for ArrayAdapter it equals the position within the
     * currently displayed, possibly filtered, list.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {

        // The parent is compared against each list view to tell which source list the index
        // belongs to; anything else is treated as the search list.
        val selectedBookData = when (parent) {
            findViewById<ListView>(R.id.list_view_new) ->
                rootViewModel.bibleModel.newTestament[l.toInt()]
            findViewById<ListView>(R.id.list_view_old) ->
                rootViewModel.bibleModel.oldTestament[l.toInt()]
            else ->
                rootViewModel.bibleModel.bookDataByLocalName(searchListAdapter.getItem(l.toInt()) ?: "")
        }

        // A null lookup result launches nothing.
        selectedBookData?.let {

            val intent = Intent(this, ChaptersListActivity::class.java)
            // The book is wrapped in ParcelableBookData so it can travel in the intent;
            // ChaptersListActivity reads it back under the same key.
            intent.putExtra(ParcelableNames.BookDataKey, ParcelableBookData(it))

            AppUtil.startActivityWithRequest(this, intent, requestCode)
        }
    }
}
