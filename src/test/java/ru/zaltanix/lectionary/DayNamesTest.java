/*
 * Checks the Russian text made from English liturgical day names and reading cells.
 * DayNameTranslator.translate gives the display name, translateForSpeech gives the name to read
 * aloud, SpeechConverter gives ordinal words, and DataSchema cleans cells and matches header
 * columns. Translator.setLocale runs before each test so that every expected string is Russian.
 * The same Thursday is passed as the date in every translation.
 */
package ru.zaltanix.lectionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import ru.calnovan.Date;
import ru.calnovan.SpeechConverter;
import ru.calnovan.SpeechConverter.GrammaticalCase;
import ru.calnovan.SpeechConverter.GrammaticalGender;
import ru.calnovan.Translator;

public class DayNamesTest {
    /**
     * 7 January 2027, a Thursday, which the name for the days after the Epiphany uses as its
     * weekday.
     */
    private final Date thursday = new Date(2027, Date.JANUARY, 7);

    @Before
    public void russian() throws Exception {
        Translator.setLocale("ru");
    }

    @Test
    public void dayNamesAreTranslatedWithRomanNumbers() {
        // Week and Sunday numbers become Roman numerals, 5 as V and 21st as XXI; the 34th or last
        // Sunday is replaced by the title of Christ the King; month-and-day names become a day
        // number and a genitive month.
        assertEquals("Понедельник V недели рядового времени", DayNameTranslator.translate("Week 5 - Monday", thursday));
        assertEquals("XXI Воскресенье рядового времени", DayNameTranslator.translate("21st Sunday in Ordinary Time", thursday));
        assertEquals("Торжество Господа нашего Иисуса Христа, Царя Вселенной",
                DayNameTranslator.translate("34th or Last Sunday in Ordinary Time", thursday));
        assertEquals("Вторник II недели Адвента", DayNameTranslator.translate("2nd Week of Advent - Tuesday", thursday));
        assertEquals("24 декабря", DayNameTranslator.translate("December 24", thursday));
        assertEquals("2 января", DayNameTranslator.translate("Jan. 2", thursday));
        // after the Epiphany the weekday comes from the date, not from the name
        assertEquals("Четверг после Богоявления", DayNameTranslator.translate("Monday after Epiphany", thursday));
        assertEquals("Понедельник Страстной недели", DayNameTranslator.translate("Holy Week - Monday", thursday));
        // A name with no translation gives null.
        assertNull(DayNameTranslator.translate("A day nobody translated", thursday));
    }

    @Test
    public void spokenNamesHaveTheirNumberInWords() {
        // For speech, the ordinal is written out in words that agree with its noun, genitive
        // feminine for a week and nominative neuter for a Sunday, and the rest of the name is in
        // upper case.
        assertEquals("ПОНЕДЕЛЬНИК пятой НЕДЕЛИ РЯДОВОГО ВРЕМЕНИ", DayNameTranslator.translateForSpeech("Week 5 - Monday", thursday));
        assertEquals("двадцать первое ВОСКРЕСЕНЬЕ РЯДОВОГО ВРЕМЕНИ",
                DayNameTranslator.translateForSpeech("21st Sunday in Ordinary Time", thursday));
        assertEquals("второе ВОСКРЕСЕНЬЕ ПОСЛЕ РОЖДЕСТВА", DayNameTranslator.translateForSpeech("2nd Sunday after Christmas", thursday));
        // the abbreviation is read out from the table's speech column
        assertEquals("СВЯТОГО СТЕФАНА, ПЕРВОМУЧЕНИКА", DayNameTranslator.translateForSpeech("St. Stephen, First Martyr", thursday));
        // past the words SpeechConverter has, the number is read as digits
        assertEquals("ПОНЕДЕЛЬНИК 40 НЕДЕЛИ РЯДОВОГО ВРЕМЕНИ", DayNameTranslator.translateForSpeech("Week 40 - Monday", thursday));
        assertEquals("24 ДЕКАБРЯ", DayNameTranslator.translateForSpeech("December 24", thursday));
    }

    @Test
    public void ordinalsInWords() {
        GrammaticalCase nom = GrammaticalCase.NOMINATIVE, gen = GrammaticalCase.GENITIVE;
        GrammaticalGender fem = GrammaticalGender.FEMININE, neu = GrammaticalGender.NEUTER;
        // Compound numbers join the word for the tens to the ordinal for the units, so 23 becomes
        // двадцать третьего; 0 and 40 give null.
        assertEquals("первое", SpeechConverter.speakNumber(1, nom, neu));
        assertEquals("третьей", SpeechConverter.speakNumber(3, gen, fem));
        assertEquals("третья", SpeechConverter.speakNumber(3, nom, fem));
        assertEquals("двадцать третьего", SpeechConverter.speakNumber(23, gen, neu));
        assertEquals("двадцатой", SpeechConverter.speakNumber(20, gen, fem));
        assertEquals("тридцать четвёртое", SpeechConverter.speakNumber(34, nom, neu));
        assertNull(SpeechConverter.speakNumber(0, nom, neu));
        assertNull(SpeechConverter.speakNumber(40, gen, fem));
    }

    @Test
    public void cellsAreCleanedToReferences() {
        // A schema built from a header row; cleanString turns a raw cell into a reference or null.
        DataSchema schema = new DataSchema(new String[] { "*#*", "Day" });
        // A cell with no verse reference becomes null: a bare letter, text in asterisks, a note in
        // parentheses or brackets, or a number in asterisks.
        assertNull(schema.cleanString("x"));
        assertNull(schema.cleanString("*x*"));
        assertNull(schema.cleanString("(no reading)"));
        assertNull(schema.cleanString("[see below]"));
        assertNull(schema.cleanString("*(1)*"));
        // A prefix such as cf. or opt: and the asterisks are removed, en and em dashes become
        // hyphens, a line break becomes a space, and a trailing note in parentheses is dropped.
        assertEquals("Mark 9:7", schema.cleanString("cf. Mark 9:7"));
        assertEquals("Isa 7:10-14", schema.cleanString("opt: *Isa 7:10–14*"));
        assertEquals("Luke 1:26-38 or 1:26-33", schema.cleanString("Luke 1:26—38\nor 1:26-33 (shorter)"));
    }

    @Test
    public void headerColumnsTakeTheFirstMatchingTitle() {
        // Each key takes the first column whose title matches it: Gospel Day goes to GOSPEL at 0
        // and DAY finds column 1; a key with no column gives -1, and dataForKey then returns null.
        DataSchema schema = new DataSchema(new String[] { "Gospel Day", "Feast", "*#*", "Alleluia Verse", "First Reading" });
        assertEquals(0, schema.indexForKey(DataSchema.Key.GOSPEL));
        assertEquals(1, schema.indexForKey(DataSchema.Key.DAY));
        assertEquals(2, schema.indexForKey(DataSchema.Key.NUMBER));
        assertEquals(-1, schema.indexForKey(DataSchema.Key.PSALM));
        assertNull(schema.dataForKey(new String[] { "a", "b", "c", "d", "e" }, DataSchema.Key.PSALM));
    }
}
