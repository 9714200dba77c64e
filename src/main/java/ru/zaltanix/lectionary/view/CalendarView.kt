/*
 * Draws a month calendar with previous/next buttons, a clickable title that asks for a year, and
 * two grids of day cells that a ViewSwitcher alternates between. Setting date redraws only when
 * month or year changes: while visible, the off-screen grid is filled and slid in; while hidden,
 * the current grid is redrawn in place. In-month days take colors from delegate; clicks on a cell
 * go to onDateSelected and touches show a toast with that day's names.
 */
package ru.zaltanix.lectionary.view

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.Toast
import android.widget.ViewSwitcher
import ru.zaltanix.lectionary.R
import ru.zaltanix.lectionary.util.Animations
import ru.zaltanix.lectionary.viewmodel.RootViewModel
import ru.calnovan.Date

class CalendarView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val monthNames: Array<String>
    /**
     * The setter skips equal values, so assigning the same date triggers no redraw or animation.
     */
    var date = Date()
        set(value) {
            if (field != value) {
                val oldDate = field
                field = value
                onDateChanged(oldDate)
            }
        }
    var onDateSelected: ((Date) -> Unit)? = null
    var onSelectYear: (() -> Unit)? = null
    /**
     * Setting a delegate repaints the grid on screen so its colors apply at once.
     */
    var delegate : Delegate? = null
        set(value) {
            field = value
            updateMonthView(findViewById<ViewSwitcher>(R.id.calendar_pager).currentView)
        }
    /**
     * Kept so a new touch, or onClose, can cancel the toast still showing.
     */
    private var latestToast : Toast? = null
    private val anim = Animations(context)

    init {
        monthNames = context.resources.getStringArray(R.array.month_names)

        View.inflate(context, R.layout.view_calendar, this)

        findViewById<ImageButton>(R.id.previous_month).setOnClickListener {
            date = date.addMonths(-1)
        }
        findViewById<ImageButton>(R.id.next_month).setOnClickListener {
            date = date.addMonths(1)
        }
        val titleSwitcher = findViewById<TextSwitcher>(R.id.title_switcher)
        titleSwitcher.setOnClickListener {
            onSelectYear?.invoke()
        }
        titleSwitcher.setCurrentText(dateText())
        // The weekday header gets exactly seven cells' width so its labels line up with the grid
        // columns.
        findViewById<LinearLayout>(R.id.weekday_names).layoutParams.width = cellSize()*7
        // Both grids get all their cells here; only the first is drawn now, the second is filled
        // when the date first changes.
        val monthView1 = findViewById<GridLayout>(R.id.month_view1)
        setupMonthView(monthView1)
        val monthView2 = findViewById<GridLayout>(R.id.month_view2)
        setupMonthView(monthView2)
        updateMonthView(monthView1)
    }

    private fun onDateChanged(oldDate: Date) {
        // Moving to another day of the same month leaves both grids untouched.
        if (oldDate.month() == date.month() && oldDate.year() == date.year()) {
            // nothing to do
        } else if (!isShown) {
            // Not shown, so no animation: the title and current grid are updated in place.
            findViewById<TextSwitcher>(R.id.title_switcher).setCurrentText(dateText())
            updateMonthView(findViewById<ViewSwitcher>(R.id.calendar_pager).currentView)
        } else {
            findViewById<TextSwitcher>(R.id.title_switcher).setText(dateText())
            // The next view is filled before showNext so the animation brings in the new month
            // rather than stale cells.
            updateMonthView(findViewById<ViewSwitcher>(R.id.calendar_pager).nextView)
            // Going back in time slides the pages one way, going forward the other.
            if (oldDate.isLaterThan(date)) {
                findViewById<ViewSwitcher>(R.id.calendar_pager).inAnimation = anim.slideInRight
                findViewById<ViewSwitcher>(R.id.calendar_pager).outAnimation = anim.slideOutRight
            } else {
                findViewById<ViewSwitcher>(R.id.calendar_pager).inAnimation = anim.slideInLeft
                findViewById<ViewSwitcher>(R.id.calendar_pager).outAnimation = anim.slideOutLeft
            }
            findViewById<ViewSwitcher>(R.id.calendar_pager).showNext()
        }
    }

    private fun dateText() = monthNames[date.month()]+" "+date.year()

    private fun updateMonthView(monthView: View) {
        with(monthView as GridLayout) {
            val res = context.resources
            // Steps back to the 1st: on the 15th this is addDays(1-15) = addDays(-14). The grid
            // then starts dayOfWeek() days earlier, e.g. 3 days before when the 1st's dayOfWeek()
            // is 3, so leading cells show the previous month.
            val firstDayOfCurrentMonth = date.addDays(1-date.dayOfMonth())
            var currentDay = firstDayOfCurrentMonth.addDays(-firstDayOfCurrentMonth.dayOfWeek())
            for (i in 0 until MAX_CELLS) {
                val cellView = getChildAt(i) as CalendarViewCell

                // a trailing week that starts in the next month is hidden
                if (currentDay.dayOfWeek() == Date.SUNDAY &&
                    currentDay.month() != date.month() &&
                    i != 0)
                {
                    // currentDay is not advanced on this branch, so once one cell is hidden every
                    // later cell meets the same condition and is hidden too.
                    cellView.visibility = View.GONE
                } else {
                    with(cellView) {
                        // inCurrentMonth is false whenever delegate is null, so the !! below is
                        // reached only with a delegate; without one every cell uses the disabled
                        // colors. The delegate's results go to getColor, so they are color
                        // resource IDs.
                        val inCurrentMonth = currentDay.month() == this@CalendarView.date.month() && this@CalendarView.delegate != null
                        setBackgroundColor(res.getColor(if (inCurrentMonth) this@CalendarView.delegate!!.backgroundColor(currentDay) else R.color.disabled))
                        setForegroundColor(res.getColor(if (inCurrentMonth) this@CalendarView.delegate!!.foregroundColor(currentDay) else R.color.disabled_text))
                        date = currentDay
                        visibility = View.VISIBLE
                        onClicked = { date ->
                            onDateSelected?.invoke(date)
                        }
                        // Cancels the previous toast so touching several cells shows only the
                        // latest day's names from RootViewModel.
                        onTouch = { date ->
                            latestToast?.cancel()
                            latestToast = Toast.makeText(context, RootViewModel.get(context).dayNames(date), Toast.LENGTH_LONG)
                            latestToast?.show()
                        }
                    }
                    currentDay = currentDay.addDays(1)
                }
            }}
    }

    /**
     * Call when the calendar goes away so a pending toast does not outlive it.
     */
    fun onClose() {
        latestToast?.cancel()
    }

    private fun setupMonthView(gridView: GridLayout) {
        val cellSize = cellSize()
        // Every cell of a grid shares this one LayoutParams instance.
        val lp = ViewGroup.LayoutParams(cellSize, cellSize)

        for (i in 0 until MAX_CELLS) {
            val cellView = CalendarViewCell(context)
            cellView.layoutParams = lp
            gridView.addView(cellView)
        }
    }

    interface Delegate {
        fun backgroundColor(date: Date): Int
        fun foregroundColor(date: Date): Int
    }

    companion object {
        private const val MARGIN = 10
        private const val MAX_CELLS = 42 // 6 weeks

        /**
         * Square cell side from the screen's smaller dimension less a margin on each side, seven
         * per row: 1080x1920 px gives (1080-20)/7 = 151 px. It uses system display metrics, not
         * this view's own size.
         */
        private fun cellSize(): Int {
            val metrics = Resources.getSystem().displayMetrics
            return (Math.min(metrics.widthPixels, metrics.heightPixels)-2*MARGIN)/7
        }
    }
}
