/*
 * Hosts a CalendarView seeded from rootViewModel.date and backed by
 * rootViewModel.calendarViewModel as its delegate. Choosing a day stores it in the root view
 * model, closes the view and finishes the activity; the year header opens a YearPicker that moves
 * the view to the first day of the same month in the chosen year. The menu offers a today action
 * and a home action that also calls onClose before finishing.
 */
package ru.zaltanix.lectionary

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import ru.zaltanix.lectionary.util.HomeCompatActivity
import ru.zaltanix.lectionary.util.YearPicker
import ru.zaltanix.lectionary.view.CalendarView
import ru.calnovan.Date

class CalendarActivity : HomeCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_calendar)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        findViewById<CalendarView>(R.id.calendar_view)!!.let { calendarView ->
            rootViewModel.date?.let { calendarView.date = it }
            calendarView.delegate = rootViewModel.calendarViewModel

            // onClose is called before finish here and in the home action.
            calendarView.onDateSelected = { date ->
                rootViewModel.setDate(date)

                findViewById<CalendarView>(R.id.calendar_view)!!.onClose()

                finish()
            }

            calendarView.onSelectYear = {
                YearPicker(calendarView.context, findViewById<CalendarView>(R.id.calendar_view)!!.date.year()).apply {
                    onYearPicked = { year ->
                        findViewById<CalendarView>(R.id.calendar_view)!!.date =
                                Date(year, findViewById<CalendarView>(R.id.calendar_view)!!.date.month(), 1)
                    }
                }.show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.calendar, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_today -> {
                // Sets the view to a Date built with no arguments.
                findViewById<CalendarView>(R.id.calendar_view)!!.date = Date()

                return true
            }

            android.R.id.home -> {
                findViewById<CalendarView>(R.id.calendar_view)!!.onClose()
                finish()

                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }
}
