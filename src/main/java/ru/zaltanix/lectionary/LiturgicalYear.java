/*
 * Builds, for one calendar year and local calendar, the anchor dates of the liturgical year and
 * two lookup tables: _proper, which maps a date to an ordered list of reading keys indexed by
 * variant number, and _solemnities. The constructor fixes the anchors first, then fills _proper,
 * then the solemnities, which reuse the johnTheBaptist date set during setupProper. Many keys add
 * 1000 times the Sunday cycle to a base number, so each cycle gets its own key, and isProper
 * treats -1 entries as not proper.
 */
package ru.zaltanix.lectionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.calnovan.Date;

public class LiturgicalYear {

    /**
     * Insertion order within each list matters because element 0 is the default variant; lookups
     * rely on Date's equals and hashCode.
     */
    private final Map<Date, List<Integer>> _proper = new HashMap<Date, List<Integer>>();
    public final int year;
    public final Lectionary.LocalCalendar localCalendar;
    /**
     * Keyed by reading key rather than by date, so one name covers that key on every date where it
     * appears.
     */
    private final Map<Integer, String> _variantNames = new HashMap<Integer, String>();
    private final Set<Date> _solemnities = new HashSet<Date>();
    private Date johnTheBaptist;

    public final Date advent;
    public final Date xmas;
    public final Date epiphany;
    public final Date baptism;
    public final Date easter;
    public final Date holyThursday;
    public final Date ashWednesday;
    public final Date pentecost;

    public LiturgicalYear(int year, Lectionary.LocalCalendar localCalendar) throws Exception {
        this.year = year;
        this.localCalendar = localCalendar;

        xmas = new Date(year, Date.DECEMBER, 25);
        advent = computeAdvent(xmas);

        if (isRu()) {
            epiphany = new Date(year, Date.JANUARY, 6);
        } else {
            // Outside RU, epiphany is January 8 minus the dayOfWeek of the previous December 25; a
            // dayOfWeek of 3 gives January 5.
            Date newYear = new Date(year - 1, Date.DECEMBER, 25);
            epiphany = newYear.addDays(14 - newYear.dayOfWeek());
        }

        // baptism falls 7 minus dayOfWeek days after epiphany, a full 7 days when that value is 0;
        // in the USA, an epiphany on January 7 or 8 moves baptism to the next day instead.
        int addBaptism = 7 - epiphany.dayOfWeek();
        if (isUSA()) {
            switch (epiphany.dayOfMonth()) {
            case 7:
            case 8:
                addBaptism = 1;
                break;
            default:
                break;
            }
        }
        baptism = epiphany.addDays(addBaptism);

        easter = getEasterDate(year);
        holyThursday = easter.addDays(-3);
        ashWednesday = easter.addDays(-46);
        pentecost = easter.addDays(49);

        // setupProper must run first, because setupSolemnities adds the johnTheBaptist date that
        // setupProper computes.
        setupProper();
        setupSolemnities();
    }

    public boolean isSolemnity(Date date) {
        return _solemnities.contains(date);
    }

    /**
     * The cycle uses the liturgical year minus 1. For year 2024, a date before advent gives 2023 %
     * 3 = 1, and a date on or after advent gives 2024 % 3 = 2.
     */
    public int sundayCycle(Date date) {
        return (liturgicalYear(date) - 1) % 3;
    }

    public int weekdayCycle(Date date) {
        return (liturgicalYear(date) - 1) % 2;
    }

    public boolean isRu() {
        return localCalendar == Lectionary.LocalCalendar.RU;
    }

    public boolean isUSA() {
        return localCalendar == Lectionary.LocalCalendar.USA;
    }

    /**
     * A -1 entry counts as not proper, so such a variant keeps the key computed from its season.
     */
    public boolean isProper(Date date, int variant) {
        if(!_proper.containsKey(date))
            return false;
        return properKey(date, variant) > 0;
    }

    /**
     * Precondition: the date must be in _proper and the variant must be within its list; isProper
     * and variantName check the date first.
     */
    public int properKey(Date date, int variant) {
        return _proper.get(date).get(variant).intValue();
    }

    /**
     * Any date without entries has exactly one variant, index 0.
     */
    public int variantCount(Date date) {
        return _proper.containsKey(date) ? _proper.get(date).size() : 1;
    }

    public String variantName(Date date, int i) {
        if(!_proper.containsKey(date))
            return null;
        return _variantNames.get(properKey(date, i));
    }

    private int liturgicalYear(Date date) {
        return date.isLaterEqThan(advent) ? year + 1 : year;
    }

    /**
     * Counts back from Christmas: 28 days when it falls on SUNDAY, otherwise 21 plus its
     * dayOfWeek, so a dayOfWeek of 3 gives -24.
     */
    private static Date computeAdvent(Date xmas) {
        int dow = xmas.dayOfWeek();
        return xmas.addDays(dow == Date.SUNDAY ? -28 - dow : -21 - dow);
    }

    // Gregorian Easter Sunday
    private static Date getEasterDate(int year) {
        // Traced for 2024: a=10, b=0, c=1, d=20, e=6, m=24, n=5, x=4 and y=5, so marchDay is 31
        // and Easter is March 31.
        int a = year % 19;
        int b = year % 4;
        int c = year % 7;
        int d = year / 100;
        int e = (8 * d + 13) / 25;
        int m = (15 - e + d - d / 4) % 30;
        int n = (4 + d - d / 4) % 7;
        int x = (19 * a + m) % 30;
        int y = (2 * b + 4 * c + 6 * x + n) % 7;
        int marchDay = 22 + x + y;
        int aprilDay = x + y - 9;
        // Where aprilDay would be 26 (x 29, y 6), or 25 under the extra test on m, the date
        // becomes April 19 or April 18 instead.
        if (x == 29 && y == 6) {
            return new Date(year, Date.APRIL, 19);
        } else if (x == 28 && y == 6 && (11 * m + 11) % 30 < 19) {
            return new Date(year, Date.APRIL, 18);
        } else if (marchDay <= 31) {
            return new Date(year, Date.MARCH, marchDay);
        } else {
            return new Date(year, Date.APRIL, aprilDay);
        }
    }

    private void setupProper() throws Exception {
        // sc is taken at pentecost and reused for the other Pentecost-relative dates and for
        // August 6.
        int sc = sundayCycle(pentecost);

        addProperKey(pentecost, 62);
        // In RU, cycles 1 and 2 get a named optional key between 62 and plain 63; elsewhere,
        // sc*1000+63 is just 63 in cycle 0.
        if (isRu()) {
            if (sc != 0) {
                addProperKey(pentecost, (sc * 1000) + 63, "Optional - year B or C");
            }
            addProperKey(pentecost, 63);
        } else {
            addProperKey(pentecost, (sc * 1000) + 63);
        }

        addProperKey(pentecost.addDays(7), 164 + sc);

        // In the USA and RU, pentecost+14 has the key as its default variant, and pentecost+11
        // defaults to the ordinary reading with the key as its second variant.
        if (isUSA() || isRu()) {
            addProperKey(pentecost.addDays(14), 167 + sc);
            addProperKey(pentecost.addDays(14), -1);
            addProperKey(pentecost.addDays(11), -1);
            addProperKey(pentecost.addDays(11), 167 + sc);
        } else {
            addProperKey(pentecost.addDays(11), 167 + sc);
        }

        addProperKey(pentecost.addDays(19), 170 + sc);
        addProperKey(new Date(year, Date.JANUARY, 1), 18);
        addProperKey(epiphany, 20);

        // The optional key is added before 21, so in cycles 1 and 2 it becomes variant 0.
        if (sundayCycle(baptism) == 1) {
            addProperKey(baptism, 1021, "Optional - year B");
        } else if (sundayCycle(baptism) == 2) {
            addProperKey(baptism, 2021, "Optional - year C");
        }

        addProperKey(baptism, 21);
        addProperKey(new Date(year, Date.FEBRUARY, 2), 524);
        addProperKey(transferJoseph(new Date(year, Date.MARCH, 19)), 543);
        addProperKey(transferAnnunciation(new Date(year, Date.MARCH, 25)), 545);
        // This must follow every entry above: if June 24 already holds a key, for example from a
        // Pentecost-relative date, the feast moves to June 23.
        johnTheBaptist = transferJohnTheBaptist(new Date(year, Date.JUNE, 24));
        addProperKey(johnTheBaptist, 587);
        addProperKey(new Date(year, Date.JUNE, 29), 590);
        addProperKey(new Date(year, Date.JUNE, 29), 591);
        addProperKey(new Date(year, Date.AUGUST, 6), 1000 * sc + 614);
        addProperKey(new Date(year, Date.AUGUST, 15), 621);
        addProperKey(new Date(year, Date.AUGUST, 15), 622);
        addProperKey(new Date(year, Date.SEPTEMBER, 14), 638);
        addProperKey(new Date(year, Date.NOVEMBER, 1), 667);
        addProperKey(new Date(year, Date.NOVEMBER, 2), 668);
        addProperKey(new Date(year, Date.NOVEMBER, 9), 671);
        addProperKey(transferToMonday(new Date(year, Date.DECEMBER, 8)), 689);
        addProperKey(new Date(year, Date.DECEMBER, 24), 200, "Morning Mass");
        addProperKey(new Date(year, Date.DECEMBER, 24), 13);
        addProperKey(new Date(year, Date.DECEMBER, 25), 14);
        addProperKey(new Date(year, Date.DECEMBER, 25), 15);
        addProperKey(new Date(year, Date.DECEMBER, 25), 16);

        // x is 7 minus Christmas's dayOfWeek, so a dayOfWeek of 3 gives December 29, and 0 gives x
        // of 7, replaced by 5 for December 30; this date lies after advent, so its cycle uses year
        // + 1.
        int x = 7 - xmas.dayOfWeek();
        Date sundayAfterXmas = xmas.addDays(x == 7 ? 5 : x);
        if (sundayCycle(sundayAfterXmas) == 1) {
            addProperKey(sundayAfterXmas, 1017, "Optional - year B");
        } else if (sundayCycle(sundayAfterXmas) == 2) {
            addProperKey(sundayAfterXmas, 2017, "Optional - year C");
        }

        addProperKey(sundayAfterXmas, 17);
        addProperKey(ashWednesday, 219);
        Date sundayBeforeEaster = easter.addDays(-7);
        // 38 is added before 37, so the 38-based key is variant 0.
        addProperKey(sundayBeforeEaster, sundayCycle(sundayBeforeEaster) * 1000 + 38);
        addProperKey(sundayBeforeEaster, sundayCycle(sundayBeforeEaster) * 1000 + 37);
        // Adding -1 before 260 makes the ordinary reading come first on holyThursday.
        addProperKey(holyThursday, -1);
        addProperKey(holyThursday, 260);
        addProperKey(easter.addDays(-1), 1000 * sc + 41);
        addProperKey(easter, 42);
        addProperKey(easter, 1042);

        Date ascension = easter.addDays(39);
        Date seventhSunday = ascension.addDays(3);
        // seventhSunday gets -1 ahead of its keys, so it defaults to the ordinary reading, while
        // ascension gets -1 only after its keys.
        addProperKey(seventhSunday, -1);
        Date[] sundays = new Date[] { ascension, seventhSunday };
        for (Date date : sundays) {
            if (isRu()) {
                if (sundayCycle(date) != 0) {
                    addProperKey(date, sundayCycle(date) * 1000 + 58, "Optional - year B or C");
                }
                addProperKey(date, 58);
            } else {
                addProperKey(date, sundayCycle(date) * 1000 + 58);
            }
        }
        addProperKey(ascension, -1);

        addProperKey(new Date(year, Date.DECEMBER, 26), 696);
        addProperKey(new Date(year, Date.DECEMBER, 27), 697);
        addProperKey(new Date(year, Date.DECEMBER, 28), 698);

        // These keys are added only when addFeastKey's date test passes, so in some years a date
        // gets none.
        addFeastKey(new Date(year, Date.JANUARY, 25), 519);
        addFeastKey(new Date(year, Date.FEBRUARY, 22), 535);
        addFeastKey(new Date(year, Date.APRIL, 25), 555);
        addFeastKey(new Date(year, Date.MAY, 3), 561);
        addFeastKey(new Date(year, Date.MAY, 14), 564);
        addFeastKey(new Date(year, Date.MAY, 31), 572);
        addFeastKey(new Date(year, Date.JULY, 3), 593);
        addFeastKey(new Date(year, Date.JULY, 25), 605);
        addFeastKey(new Date(year, Date.AUGUST, 10), 618);
        addFeastKey(new Date(year, Date.AUGUST, 24), 629);
        addFeastKey(new Date(year, Date.SEPTEMBER, 8), 636);
        addFeastKey(new Date(year, Date.SEPTEMBER, 21), 643);
        addFeastKey(new Date(year, Date.SEPTEMBER, 29), 647);
        addFeastKey(new Date(year, Date.OCTOBER, 18), 661);
        addFeastKey(new Date(year, Date.OCTOBER, 28), 666);
        if (isRu()) {
            addProperKey(new Date(year, Date.NOVEMBER, 30), 684);
        } else {
            addFeastKey(new Date(year, Date.NOVEMBER, 30), 684);
        }

        if (isUSA()) {
            addProperKey(new Date(year, Date.DECEMBER, 12), 1690);
        }

        if (isRu()) {
            // Passing false puts -1 first, so on these dates the ordinary reading stays variant 0.
            addFeastKey(new Date(year, Date.JANUARY, 3), 1510, false);
            addFeastKey(new Date(year, Date.JANUARY, 26), 520);
            addFeastKey(new Date(year, Date.FEBRUARY, 14), 532);
            addFeastKey(new Date(year, Date.APRIL, 29), 557);
            addFeastKey(new Date(year, Date.JUNE, 11), 580);
            addFeastKey(new Date(year, Date.JULY, 11), 597);
            addFeastKey(new Date(year, Date.JULY, 22), 603);
            addFeastKey(new Date(year, Date.JULY, 23), 604);
            addFeastKey(new Date(year, Date.JULY, 26), 606, false);
            addFeastKey(new Date(year, Date.JULY, 29), 607);
            addFeastKey(new Date(year, Date.AUGUST, 9), 1617);
            addFeastKey(new Date(year, Date.AUGUST, 29), 634);
            addFeastKey(new Date(year, Date.SEPTEMBER, 15), 639);
            addFeastKey(new Date(year, Date.OCTOBER, 2), 650);
            addFeastKey(new Date(year, Date.OCTOBER, 7), 653, false);
            addFeastKey(new Date(year, Date.NOVEMBER, 21), 680);
        }
    }

    private void setupSolemnities() throws Exception {
        _solemnities.add(new Date(year, Date.JANUARY, 1));
        _solemnities.add(epiphany);
        _solemnities.add(transferJoseph(new Date(year, Date.MARCH, 19)));
        _solemnities.add(transferAnnunciation(new Date(year, Date.MARCH, 25)));
        _solemnities.add(easter);
        _solemnities.add(easter.addDays(39));
        _solemnities.add(pentecost);
        _solemnities.add(pentecost.addDays(7));
        _solemnities.add(pentecost.addDays(isUSA() || isRu() ? 14 : 11));
        _solemnities.add(pentecost.addDays(19));
        _solemnities.add(johnTheBaptist);
        _solemnities.add(new Date(year, Date.JUNE, 29));
        _solemnities.add(new Date(year, Date.AUGUST, 15));
        _solemnities.add(new Date(year, Date.NOVEMBER, 1));
        if (isRu())
            _solemnities.add(new Date(year, Date.NOVEMBER, 30));
        _solemnities.add(advent.addDays(-7));
        _solemnities.add(transferToMonday(new Date(year, Date.DECEMBER, 8)));
        _solemnities.add(new Date(year, Date.DECEMBER, 25));
    }

    private Date transferToMonday(Date date) {
        return date.isWeekday() ? date : date.addDays(1);
    }

    private Date transferJoseph(Date date) throws Exception {
        // With x from 1 to 4 the feast moves to easter - 8; otherwise only the move for a
        // non-weekday applies.
        int x = easter.diff(date);
        if (x > 0 && x <= 4) {
            return easter.addDays(-8);
        }
        return transferToMonday(date);
    }

    private Date transferAnnunciation(Date date) throws Exception {
        // Any x of 7 or less, including zero and negative values, moves the feast to easter + 8.
        int x = easter.diff(date);
        if (x <= 7) {
            return easter.addDays(8);
        }
        return transferToMonday(date);
    }

    private Date transferJohnTheBaptist(Date date) throws Exception {
        // This reads _proper as filled so far, so the result depends on where setupProper calls
        // it.
        if(!_proper.containsKey(date))
            return date;
        return date.addDays(-1);
    }

    private void addProperKey(Date date, int key) {
        addProperKey(date, key, null);
    }

    /**
     * Appends to the date's list, creating the list on first use; duplicate keys are kept, and a
     * null or empty name leaves _variantNames unchanged.
     */
    private void addProperKey(Date date, int key, String name) {
        if (_proper.containsKey(date))
            _proper.get(date).add(key);
        else {
            List<Integer> keys = new ArrayList<Integer>();
            keys.add(key);
            _proper.put(date, keys);
        }
        if (name != null && !name.isEmpty()) {
            _variantNames.put(key, name);
        }
    }

    private boolean addFeastKey(Date date, int key) throws Exception {
        return addFeastKey(date, key, true);
    }

    // a key of -1 stands for the ordinary reading of the day
    private boolean addFeastKey(Date date, int key, boolean proper_ordinary) throws Exception {
        // Adds keys only on dates whose isWeekday is true, whose x lies outside -7 to 4, and which
        // are not ashWednesday; returns whether anything was added.
        int x = easter.diff(date);
        if (date.isWeekday() && (x < -7 || x > 4) && !date.equals(ashWednesday)) {
            if (proper_ordinary) {
                addProperKey(date, key);
                addProperKey(date, -1);
            } else {
                addProperKey(date, -1);
                addProperKey(date, key);
            }
            return true;
        }
        return false;
    }

}
