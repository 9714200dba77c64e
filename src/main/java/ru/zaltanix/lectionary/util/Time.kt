/*
 * Holds a wall-clock hour and minute, either given directly, parsed from "H:MM" text or read from
 * the device clock, and turns it into the next epoch-millisecond moment it occurs. The isNextDay
 * flag moves a value past midnight for ordering only; totalMinutes, nextMillis and toString ignore
 * it.
 */
package ru.zaltanix.lectionary.util

import java.util.Calendar

class Time : Comparable<Time> {

    companion object {
        const val MILLISECONDS_PER_DAY = 24*60*60*1000L
    }

    var hour : Int
    var min = 0
    var isNextDay = false

    constructor(hour: Int, min: Int = 0) {
        this.hour = hour
        this.min = min
    }

    /**
     * "7:05" gives 07:05, "7" keeps minute 0 and null leaves 00:00; a part that is not a number
     * throws NumberFormatException from toInt.
     */
    constructor(time: String?) : this(0, 0) {
        if (time != null) {
            val parts = time.split(":")
            hour = parts[0].toInt()
            min = parts.getOrNull(1)?.toInt() ?: min
        }
    }

    constructor() : this(0, 0) {
        val cal = Calendar.getInstance()
        hour = cal.get(Calendar.HOUR_OF_DAY)
        min = cal.get(Calendar.MINUTE)
    }

    val totalMinutes get() = hour*60+min

    private fun totalDayHours() = if (isNextDay) (hour+24) else hour

    private fun totalDayMinutes() = totalDayHours()*60+min

    /**
     * Uses today's date at this time; if that moment has already passed, one day's millis are
     * added, so 9:30 asked at 10:00 yields tomorrow's 9:30.
     */
    fun nextMillis(): Long {
        with(Calendar.getInstance()) {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, min)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            val targetMillis = this.timeInMillis
            return if (targetMillis < System.currentTimeMillis())
                targetMillis+MILLISECONDS_PER_DAY
            else
                targetMillis
        }
    }

    /**
     * With isNextDay set, 01:00 counts as 25:00 and so sorts after 23:00.
     */
    override fun compareTo(other: Time) = totalDayMinutes().compareTo(other.totalDayMinutes())

    override fun toString() = "${hour.toString().padStart(2, '0')}:${min.toString().padStart(2, '0')}"
}
