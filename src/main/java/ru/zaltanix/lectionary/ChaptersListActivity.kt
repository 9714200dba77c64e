/*
 * Shows a grid of chapter numbers for the book passed in the intent by BooksListActivity. Tapping
 * a number starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and a BookReference of that book, the
 * chosen chapter and 1. Slide-left animations play on entry, and slide-right ones on leaving
 * through either home or back.
 */
package ru.zaltanix.lectionary

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import ru.zaltanix.bible.BibleBookData
import ru.zaltanix.lectionary.model.BookReference
import ru.zaltanix.lectionary.model.ParcelableBookData
import ru.zaltanix.lectionary.util.AppCompatActivityEx
import ru.zaltanix.lectionary.util.AppUtil
import ru.zaltanix.lectionary.util.ParcelableNames
import ru.zaltanix.lectionary.viewmodel.RootViewModel

class ChaptersListActivity : AppCompatActivityEx(), AdapterView.OnItemClickListener {

    private lateinit var bookData: BibleBookData

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the layout inflates with it.
        RootViewModel.get(this).setContextTheme(this)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chapter_list)

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The extra must be present and a ParcelableBookData; otherwise the cast throws.
        bookData = (intent.getParcelableExtra(ParcelableNames.BookDataKey) as ParcelableBookData).data

        findViewById<TextView>(R.id.title_view)!!.text = bookData.localName
        // A 150-chapter book on a screen isBigScreen rejects gets 5 columns, so longer three-digit
        // labels fit; every other case gets 10.
        findViewById<GridView>(R.id.grid_view)!!.numColumns =
                if (bookData.chapterCount >= 100 && !isBigScreen()) 5 else 10
        // Labels run from 1 to chapterCount; a count of 0 gives an empty range and an empty grid.
        val adapter = ArrayAdapter(this, R.layout.chapter_list_item, (1..bookData.chapterCount).map { it.toString() })

        findViewById<GridView>(R.id.grid_view)!!.adapter = adapter
        findViewById<GridView>(R.id.grid_view)!!.onItemClickListener = this
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                // overridePendingTransition is called right after finish so the exit slides right,
                // reversing the entrance.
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

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        val intent = Intent(this@ChaptersListActivity, MainActivity::class.java)
        // If MainActivity is already on the back stack, the activities above it are cleared
        // instead of another copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The row id is zero-based, so tapping the first cell (l = 0) requests chapter 1.
        intent.putExtra(ParcelableNames.BookRefKey, BookReference(bookData, l.toInt() + 1, 1))

        AppUtil.startActivityWithRequest(this, intent, requestCode)
    }

    /**
     * The width in dp is approximated from the physical width in inches times 160, e.g. 1080 px at
     * xdpi 420 gives about 2.57 in, about 411 dp, which passes the 400 threshold.
     */
    private fun isBigScreen(): Boolean {
        val metrics = Resources.getSystem().displayMetrics
        val widthInches = metrics.widthPixels / metrics.xdpi
        val widthDp = widthInches * 160
        return widthDp > 400.0f
    }
}
