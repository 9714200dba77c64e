package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.calnovan.Date;
import ru.zaltanix.lectionary.Lectionary.LocalCalendar;
import ru.zaltanix.lectionary.LiturgicalDay.Season;

public class LiturgicalCalendarTest {

    private static Date date(int year, int month, int day) {
        return new Date(year, month - 1, day);
    }

    private static LiturgicalDay day(int year, int month, int day) throws Exception {
        return new LiturgicalDay(date(year, month, day), LocalCalendar.RU);
    }

    private static void assertDay(LiturgicalDay day, int key, Season season) {
        assertEquals(key, day.key());
        assertEquals(season, day.season());
    }

    @Test
    public void moveableDatesOverSeveralYears() throws Exception {
        // 1954 and 2049 take the two exceptions of Gauss's Easter rule
        int[][] easters = { { 1954, 4, 18 }, { 2008, 3, 23 }, { 2026, 4, 5 }, { 2027, 3, 28 }, { 2049, 4, 18 } };
        for (int[] e : easters)
            assertEquals(date(e[0], e[1], e[2]), new LiturgicalYear(e[0], LocalCalendar.RU).easter);

        LiturgicalYear y2027 = new LiturgicalYear(2027, LocalCalendar.RU);
        assertEquals(date(2027, 2, 10), y2027.ashWednesday);
        assertEquals(date(2027, 5, 16), y2027.pentecost);
        assertEquals(date(2027, 11, 28), y2027.advent);
        assertEquals(date(2028, 12, 3), new LiturgicalYear(2028, LocalCalendar.RU).advent);
        // Russia keeps the Epiphany on 6 January; the Baptism is the next Sunday
        assertEquals(date(2027, 1, 6), y2027.epiphany);
        assertEquals(date(2027, 1, 10), y2027.baptism);
        // the USA keep it on the Sunday; from the 7th on, the Baptism is the Monday after
        LiturgicalYear usa2024 = new LiturgicalYear(2024, LocalCalendar.USA);
        assertEquals(date(2024, 1, 7), usa2024.epiphany);
        assertEquals(date(2024, 1, 8), usa2024.baptism);
        assertEquals(date(2027, 1, 3), new LiturgicalYear(2027, LocalCalendar.USA).epiphany);
    }

    @Test
    public void weekdayKeysBySeason() throws Exception {
        assertDay(day(2026, 12, 17), 193, Season.ADVENT);
        assertDay(day(2026, 11, 30), 684, Season.PROPER);
        assertDay(day(2026, 12, 29), 202, Season.CHRISTMAS);
        assertDay(day(2027, 1, 4), 207, Season.CHRISTMAS);
        // after the Epiphany Russia counts by the date, not by the weekday
        assertDay(day(2027, 1, 7), 212, Season.CHRISTMAS);
        assertDay(day(2027, 1, 11), 305, Season.ORDINARY);
        assertEquals(0, day(2027, 1, 11).cycle());
        assertEquals(1, day(2027, 1, 11).week());
        assertDay(day(2027, 3, 29), 261, Season.EASTER);
        assertDay(day(2027, 2, 11), 220, Season.LENT);
        // the first Monday of Advent has its own key in the cycle-A year
        assertDay(day(2025, 12, 1), 1175, Season.ADVENT);
    }

    @Test
    public void sundayKeysTakeTheCycle() throws Exception {
        assertDay(day(2026, 12, 20), 11, Season.ADVENT);
        assertEquals(1, day(2026, 12, 20).cycle());
        assertDay(day(2027, 1, 3), 19, Season.CHRISTMAS);
        assertDay(day(2027, 1, 17), 65, Season.ORDINARY);
        assertDay(day(2027, 2, 14), 23, Season.LENT);
        assertDay(day(2026, 11, 22), 160, Season.ORDINARY);
        assertTrue(day(2026, 11, 22).isSolemnity());
    }

    @Test
    public void daysWithOptions() throws Exception {
        LiturgicalDay christmasEve = day(2026, 12, 24);
        assertEquals(2, christmasEve.variantCount());
        assertEquals("Morning Mass", christmasEve.variantName());
        christmasEve.setVariant(1);
        assertDay(christmasEve, 13, Season.PROPER);
        assertEquals(null, christmasEve.variantName());

        LiturgicalDay holyFamily = day(2026, 12, 27);
        int[] keys = { 1017, 17, 697 };
        assertEquals(3, holyFamily.variantCount());
        for (int i = 0; i < keys.length; i++) {
            holyFamily.setVariant(i);
            assertEquals(keys[i], holyFamily.key());
        }
        // an index out of range falls back to the first option
        holyFamily.setVariant(7);
        assertEquals(1017, holyFamily.key());

        // Holy Thursday: the weekday of the Triduum first, the Mass of the Lord's Supper second
        LiturgicalDay holyThursday = day(2027, 3, 25);
        assertDay(holyThursday, 39, Season.EASTER_TRIDUUM);
        assertEquals(Season.LENT, holyThursday.calendarSeason());
        holyThursday.setVariant(1);
        assertDay(holyThursday, 260, Season.PROPER);

        LiturgicalDay pentecost = day(2027, 5, 16);
        assertEquals(3, pentecost.variantCount());
        pentecost.setVariant(1);
        assertEquals(1063, pentecost.key());
        assertEquals("Optional - year B or C", pentecost.variantName());
    }

    @Test
    public void transferredSolemnities() throws Exception {
        // St Joseph in Holy Week goes before Palm Sunday, on a Sunday to the Monday
        assertEquals(543, day(2008, 3, 15).key());
        assertEquals(543, day(2028, 3, 20).key());
        // the Annunciation in Holy Week goes to the Monday after the Easter octave
        assertEquals(545, day(2024, 4, 8).key());
        assertDay(day(2024, 3, 25), 257, Season.LENT);
        // John the Baptist gives way to the Sacred Heart
        assertEquals(587, day(2022, 6, 23).key());
        assertEquals(170 + 2, day(2022, 6, 24).key());
        assertTrue(day(2022, 6, 23).isSolemnity());
        // in other years it stays a solemnity on its own day
        assertTrue(day(2026, 6, 24).isSolemnity());
        assertFalse(day(2026, 6, 23).isSolemnity());
        // the Immaculate Conception on a Sunday is read, and kept as a solemnity, on the Monday
        assertEquals(689, day(2024, 12, 9).key());
        assertTrue(day(2024, 12, 9).isSolemnity());
        assertFalse(day(2024, 12, 8).isSolemnity());
    }
}
