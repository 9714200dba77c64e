/*
 * Lists the entries of rootViewModel.historyList in reverse order; tapping a row opens that entry
 * through rootViewModel and closes the screen.
 */
package ru.zaltanix.lectionary

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import ru.zaltanix.lectionary.util.HomeCompatActivity

class ReadingHistoryActivity : HomeCompatActivity(), AdapterView.OnItemClickListener {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_reading_history)
		findViewById<ListView>(R.id.history_list_view).adapter = ArrayAdapter(
			this,
			R.layout.history_list_item,
			rootViewModel.historyList.asReversed().map { it.toString() }
		)
		findViewById<ListView>(R.id.history_list_view).setOnItemClickListener(this)
	}

	override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
		// ArrayAdapter item ids equal row positions. With five entries, row 0 maps back to index
		// 4, the last element of the list.
		val cid = rootViewModel.historyList[rootViewModel.historyList.size - 1 - id.toInt()]
		rootViewModel.openContent(cid)
		finish()
	}
}
