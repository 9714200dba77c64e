/*
 * Computes, for one date and one of its reading variants, the season, a zero-based week and a
 * numeric reading key, using the anchor dates and proper-day tables of a LiturgicalYear.
 * setVariant recomputes the cycle, then the season, then the key, and key, week, season and cycle
 * just return those stored results. A date the year lists with a positive key for the chosen
 * variant takes that key. Every other date gets a key derived from its season, its week offset
 * from a season anchor and its day of week.
 */
package ru.zaltanix.lectionary;

import ru.calnovan.Date;

public class LiturgicalDay {
    /**
     * _cycle holds the weekday cycle on weekdays and the Sunday cycle otherwise; _week stays -1 on
     * days whose key needs no week count.
     */
    private int _cycle, _key, _week;
    public final Date date;
    public final LiturgicalYear year;
    private Season _season;
    /**
     * Starts at -1 so the first setVariant call never returns early and always computes.
     */
    private int _variant = -1;

    public enum Season {
        ORDINARY, ADVENT, CHRISTMAS, LENT, EASTER_TRIDUUM, EASTER, PROPER
    }

    public LiturgicalDay(Date date, LiturgicalYear year) throws Exception {
        this.date = date.copy();
        this.year = year;
        setVariant(0);
    }

    public LiturgicalDay(Date date, Lectionary.LocalCalendar localCalendar) throws Exception {
        this.date = date.copy();
        this.year = new LiturgicalYear(date.year(), localCalendar);
        setVariant(0);
    }

    /**
     * Out-of-range indexes fall back to 0; updateKey reads _cycle and _season, so those two must
     * be refreshed before it.
     */
    public void setVariant(int i) throws Exception {
        if (i < 0 || i >= variantCount())
            i = 0;
        if (_variant == i)
            return;
        _variant = i;
        updateLiturgicalCycle();
        updateLiturgicalSeason();
        updateKey();
    }

    public int key() {
        return _key;
    }

    /**
     * A day for which no week was computed reports 0.
     */
    public int week() {
        return _week + 1;
    }

    public Season season() {
        return _season;
    }

    /**
     * Unlike season(), this ignores proper days and the triduum, and it ends Lent at easter rather
     * than holyThursday.
     */
    public Season calendarSeason() {
        if (date.isLaterEqThan(year.xmas) || year.baptism.isLaterEqThan(date))
            return Season.CHRISTMAS;
        if (year.ashWednesday.isLaterThan(date))
            return Season.ORDINARY;
        if (year.easter.isLaterThan(date))
            return Season.LENT;
        if (year.pentecost.isLaterEqThan(date))
            return Season.EASTER;
        if (year.advent.isLaterThan(date))
            return Season.ORDINARY;
        return Season.ADVENT;
    }

    public int cycle() {
        return _cycle;
    }

    public int variantCount() {
        return year.variantCount(date);
    }

    public String variantName() {
        return year.variantName(date, _variant);
    }

    public boolean isSolemnity() {
        return year.isSolemnity(date);
    }

    public boolean isWeekday() {
        return date.isWeekday();
    }

    private void updateLiturgicalCycle() {
        _cycle = isWeekday() ? year.weekdayCycle(date) : year.sundayCycle(date);
    }

    /**
     * Christmas is tested first because it spans the year boundary: it covers dates on or after
     * xmas and dates up to baptism.
     */
    private void updateLiturgicalSeason() {
        if (year.isProper(date, _variant)) {
            _season = Season.PROPER;
        } else if (date.isLaterEqThan(year.xmas) || year.baptism.isLaterEqThan(date)) {
            _season = Season.CHRISTMAS;
        } else if (year.ashWednesday.isLaterThan(date)) {
            _season = Season.ORDINARY;
        } else if (year.holyThursday.isLaterThan(date)) {
            _season = Season.LENT;
        } else if (year.pentecost.isLaterEqThan(date)) {
            if (date.isLaterThan(year.easter)) {
                _season = Season.EASTER;
            } else {
                _season = Season.EASTER_TRIDUUM;
            }
        } else if (year.advent.isLaterThan(date)) {
            _season = Season.ORDINARY;
        } else {
            _season = Season.ADVENT;
        }
    }

    /**
     * Weekday keys step by 6 per week plus dayOfWeek, and Sunday keys by 3 per week plus the
     * Sunday cycle; a few weekday keys gain 1000 in one particular Sunday cycle.
     */
    private void updateKey() throws Exception {
        _week = -1;
        int k = 0;
        int dow = date.dayOfWeek();
        int dom = date.dayOfMonth();

        if (isWeekday()) {
            switch (_season) {
            case ADVENT:
                // A before_xmas of 8 gives 193 and 1 gives 200; earlier days use the week since
                // advent, so week 0 with dayOfWeek 1 gives 175.
                int before_xmas = year.xmas.diff(date);
                if (before_xmas <= 8) {
                    k = 201 - before_xmas;
                } else {
                    _week = date.diff(year.advent) / 7;
                    k = _week * 6 + 174 + dow;
                }
                if (k == 175 && year.sundayCycle(date) == 0) {
                    k += 1000;
                }
                break;
            case CHRISTMAS:
                // A positive after_xmas of 1 to 3 gives 696 to 698, and 4 gives 202; January dates
                // fall to the later branches because xmas is in December of the same year.
                int after_xmas = date.diff(year.xmas);
                if (after_xmas > 0) {
                    if (after_xmas <= 3) {
                        k = after_xmas + 695;
                    } else {
                        k = after_xmas + 198;
                    }
                } else if (year.epiphany.isLaterThan(date)) {
                    k = dom + 203;
                } else if (year.isRu()) {
                    k = dom + 205;
                } else {
                    k = dow + 211;
                }
                break;
            case EASTER_TRIDUUM:
                k = dow + 35;
                break;
            case EASTER:
                _week = date.diff(year.easter) / 7;
                k = _week * 6 + 260 + dow;
                if (k == 279 && year.sundayCycle(date) == 0) {
                    k += 1000;
                }
                break;
            case LENT:
                // Adding 3 keeps ashWednesday and the three days after it in week 0; weeks 3 to 5
                // step by 7 rather than 6.
                _week = (date.diff(year.ashWednesday) + 3) / 7;
                if (_week == 0) {
                    k = 216 + dow;
                } else if (_week <= 2) {
                    k = _week * 6 + 217 + dow;
                } else if (_week <= 5) {
                    k = (_week - 3) * 7 + 236 + dow;
                } else {
                    k = 256 + dow;
                }
                if (k == 251 && year.sundayCycle(date) == 2) {
                    k += 1000;
                }
                break;
            case ORDINARY:
                if (year.ashWednesday.isLaterThan(date)) {
                    // After Pentecost, weeks count back from advent, so days less than a week
                    // before it are in week 33.
                    _week = date.diff(year.baptism) / 7;
                } else {
                    _week = 33 - year.advent.diff(date) / 7;
                }
                k = _week * 6 + 304 + dow;
                if ((k == 407 || k == 408) && year.sundayCycle(date) == 0) {
                    k += 1000;
                }
                break;
            case PROPER:
                k = year.properKey(date, _variant);
                break;
            default:
                break;
            }
        } else {
            switch (_season) {
            case ADVENT:
                _week = date.diff(year.advent) / 7;
                k = _week * 3 + 1 + _cycle;
                break;
            case CHRISTMAS:
                k = 19;
                break;
            case EASTER_TRIDUUM:
                k = 42;
                break;
            case EASTER:
                // The minus 1 makes a diff of 7 week 0, giving key 43 plus cycle; from week 5 on,
                // the key stays at 59 plus cycle.
                _week = date.diff(year.easter) / 7 - 1;
                if (_week < 5) {
                    k = _week * 3 + 43 + _cycle;
                } else {
                    k = _cycle + 59;
                }
                break;
            case LENT:
                // This equals (diff + 3) / 7 - 1, so a diff of 4 gives week 0 and key 22 plus
                // cycle.
                _week = 1 + (date.diff(year.ashWednesday) + 3) / 7 - 2;
                k = _week * 3 + 22 + _cycle;
                break;
            case ORDINARY:
                if (year.ashWednesday.isLaterThan(date)) {
                    // This is baptism stepped back by its dayOfWeek; the date seven days after it
                    // is week 0.
                    Date sunday = year.baptism.addDays(-year.baptism.dayOfWeek());
                    _week = date.diff(sunday) / 7 - 1;
                } else {
                    _week = 33 - year.advent.diff(date) / 7;
                }
                k = _week * 3 + 64 + _cycle;
                break;
            case PROPER:
                k = year.properKey(date, _variant);
                break;
            default:
                break;
            }
        }
        _key = k;
    }

}
