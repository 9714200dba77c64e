/*
 * Shows a dialog for stepping a year up or down and reports the chosen year through onYearPicked
 * when apply is pressed. The constructor inflates the layout, fills the label and routes all four
 * buttons to onClick; show must be called to display it. Every change to year goes through its
 * setter, which refreshes the label, so the label always shows the value that apply would report.
 */
package ru.zaltanix.lectionary.util

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import ru.zaltanix.lectionary.R

class YearPicker(context: Context, year: Int) : View.OnClickListener {
    var onYearPicked: ((Int) -> Unit)? = null
    /**
     * The initializer sets the field without running the setter, which matters because
     * yearTextView is not assigned yet at this point; init calls updateText once it is.
     */
    private var year = year
        set(value) {
            field = value
            updateText()
        }
    private val dialog: AlertDialog
    private val yearTextView: TextView

    init {
        val alertLayout = LayoutInflater.from(context).inflate(R.layout.year_picker, null)

        yearTextView = alertLayout.findViewById<TextView>(R.id.year_text)
        updateText()

        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(alertLayout)
        dialogBuilder.setTitle(R.string.calendar_choose_year)
        dialog = dialogBuilder.create()

        alertLayout.findViewById<ImageButton>(R.id.previous_year).setOnClickListener(this)
        alertLayout.findViewById<ImageButton>(R.id.next_year).setOnClickListener(this)
        alertLayout.findViewById<Button>(R.id.apply_action).setOnClickListener(this)
        alertLayout.findViewById<Button>(R.id.cancel_action).setOnClickListener(this)
    }

    fun show() {
        dialog.show()
    }

    /**
     * Year steps have no bounds. Cancel closes without a callback; apply dismisses first, then
     * invokes onYearPicked if one is set.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.previous_year -> year--
            R.id.next_year -> year++
            R.id.cancel_action -> dialog.dismiss()
            R.id.apply_action -> {
                dialog.dismiss()
                onYearPicked?.invoke(year)
            }
        }
    }

    private fun updateText() {
        yearTextView.text = "$year"
    }
}
