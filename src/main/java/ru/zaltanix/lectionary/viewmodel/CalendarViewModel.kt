/*
 * Supplies CalendarView with color resource IDs for each date: the liturgical season of the day
 * chooses the background, and the day's kind chooses the text color.
 */
package ru.zaltanix.lectionary.viewmodel

import ru.zaltanix.lectionary.Lectionary
import ru.zaltanix.lectionary.LiturgicalDay
import ru.zaltanix.lectionary.R
import ru.zaltanix.lectionary.view.CalendarView
import ru.calnovan.Date

class CalendarViewModel(private val lectionary: Lectionary) : CalendarView.Delegate {
    /**
     * For example, a date in Lent maps to violet, while a season not listed falls through to light
     * green.
     */
    override fun backgroundColor(date: Date) = when(lectionary.dayForDate(date).calendarSeason()) {
        LiturgicalDay.Season.ADVENT, LiturgicalDay.Season.LENT -> R.color.violet
        LiturgicalDay.Season.EASTER, LiturgicalDay.Season.CHRISTMAS -> R.color.yellow
        else -> R.color.lgreen
    }

    override fun foregroundColor(date: Date) = lectionary.dayForDate(date).let {
        when {
            // A day that is not a weekday, or is a solemnity, gets the red accent.
            it.isWeekday() && !it.isSolemnity() -> android.R.color.black
            else -> R.color.color_accent_red
        }
    }
}
