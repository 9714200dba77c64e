package ru.zaltanix.generator;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.calnovan.Date;
import ru.calnovan.Translator;
import ru.zaltanix.lectionary.Lectionary;

public class HtmlGeneratorTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void mainWritesTheDaysReadingsWithTheOptionDropDown() throws Exception {
        // The date is given as year-month-day, and output.html goes into the temporary folder,
        // which is removed after the test.
        HtmlGenerator.main(new String[] { "--date", "2026-12-24", "--outdir", dir.getRoot().getPath() });

        String html = new String(Files.readAllBytes(new File(dir.getRoot(), "output.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<body onload=\"init('day_sel', 'cur_day')\">"));
        assertTrue(html.contains("24 декабря<br><i><font color='black'><span style='font-weight:normal'>Утренняя месса"));
        // The vigil Mass is option 2 of 2 for the day; choosing it calls switchContent for both
        // the option blocks and their names.
        assertTrue(html.contains("switchContent('option_', 2, 2); switchContent('name_option_', 2, 2)\">Рождество Господне. Месса навечерия"));
        // The href carries the book, the chapter and the first verse as v: Лк 1:67-79 links to
        // Luke/1?v=67.
        assertTrue(html.contains("ЕВАНГЕЛИЕ: <a class='ref' href='bible://Luke/1?v=67'>Лк 1:67-79</a>"));
        assertTrue(html.contains("<div class='text'>Лк 1:67\nЛк 1:68"));
        // the vigil's gospel has two options: the second is headed by "or"
        assertTrue(html.contains("<i>или</i>: <a class='ref' href='bible://Matt/1?v=18'>Мф 1:18-25</a>"));
        // Options other than the one shown start hidden.
        assertTrue(html.contains("<div id='option_2' style='display:none'>"));
    }

    @Test
    public void aDayWithoutReadingsGivesNullAndKeepsTheError() throws Exception {
        Translator.setLocale("ru");
        HtmlGenerator generator = new HtmlGenerator("day.css", "dropdown.png");

        // Date months count from zero, hence the MARCH constant.
        assertNull(generator.readingsHtml(Lectionary.provideLectionaryRu(), new Date(2027, Date.MARCH, 1)));
        assertTrue(generator.getErrorString() != null);
    }
}
