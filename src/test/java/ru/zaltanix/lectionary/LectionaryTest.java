/*
 * Checks the Russian lectionary's output for given dates: the printed readings of a day, the
 * several options a date can have, and the spoken text that TextGenerator builds. Every test sets
 * the Russian locale first and builds the lectionary through Lectionary.provideLectionaryRu.
 */
package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.calnovan.Date;
import ru.calnovan.Translator;
import ru.zaltanix.generator.TextGenerator;

public class LectionaryTest {
    @Before
    public void russian() throws Exception {
        Translator.setLocale("ru");
    }

    @Test
    public void printsTheReadingsOfADayAsMainDoes() throws Exception {
        // printReadings writes to System.out, so the output is captured in a UTF-8 buffer, and the
        // original stream is restored in finally even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Lectionary.printReadings(Lectionary.provideLectionaryRu().readingsForDate(new Date(2027, Date.JANUARY, 7)).get(0));
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("Четверг после Богоявления"));
        // a reading that crosses chapters runs on from 3:24 to 4:1 without an ellipsis
        assertTrue(text.contains("Первое чтение: 1 Ин 3:22-4:6\n[Глава 3]\n22 1 Ин 3:22\n23 1 Ин 3:23\n24 1 Ин 3:24\n\n[Глава 4]\n1 1 Ин 4:1"));
        assertTrue(text.contains("Евангелие: Мф 4:12-17, 23-25"));
    }

    @Test
    public void everyOptionOfADayComesFromItsOwnRow() throws Exception {
        // 27 December 2026 has three options, each with its own variant name, day name and
        // readings; the third, St John, has no second reading.
        List<DayReadings> options = Lectionary.provideLectionaryRu().readingsForDate(new Date(2026, Date.DECEMBER, 27));

        assertEquals(3, options.size());
        assertEquals("По выбору: год B", options.get(0).variantName);
        assertEquals("Лк 2:22-40", options.get(0).gospel.first().ref);
        assertEquals("Мф 2:13-15, 19-23", options.get(1).gospel.first().ref);
        assertEquals("Св. Иоанна, апостола и евангелиста", options.get(2).dayName);
        assertEquals(null, options.get(2).secondReading);
    }

    @Test
    public void theSpokenTextOfAnOptionHasItsNumberInWords() throws Exception {
        // Option 0 of 20 December 2026: the spoken text opens with the day name, its ordinal
        // written in words, then the book name and the verses, with an ellipsis where verses are
        // skipped between 7:5 and 7:8.
        String text = new TextGenerator().readingsText(Lectionary.provideLectionaryRu(), new Date(2026, Date.DECEMBER, 20), 0);

        assertTrue(text.startsWith("четвёртое ВОСКРЕСЕНЬЕ АДВЕНТА.\n\nВторая книга Царств.\n\n2 Цар 7:1 2 Цар 7:2"));
        assertTrue(text.contains("2 Цар 7:5 ...\n2 Цар 7:8"));
        assertTrue(text.contains("Псалом.\n\nПс 89:2"));
    }
}
