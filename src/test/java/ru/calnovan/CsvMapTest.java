/*
 * Checks CsvMap against small tables in the test resources: lookup by key and by key plus column,
 * a map keyed on another column, and the exceptions for duplicate keys, empty and absent files and
 * short rows. Before each test, CsvReaderProvider's static input factory is swapped for one
 * reading under src/test/resources/data, and after each test it is put back.
 */
package ru.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CsvMapTest {
    private IInputStreamFactory dataFactory;

    @Before
    public void testTables() {
        // Kept so that dataTables can restore it; the factory is static, so a leftover replacement
        // would redirect every later reader in the process.
        dataFactory = CsvReaderProvider.inputFactory;
        CsvReaderProvider.inputFactory = file -> new FileInputStream(new File("src/test/resources/data", file.getPath()));
    }

    @After
    public void dataTables() {
        CsvReaderProvider.inputFactory = dataFactory;
    }

    @Test
    public void rowsByKeyAndColumn() throws Exception {
        CsvMap map = new CsvMap(new File("tables", "short_rows.csv"));
        assertEquals(2, map.size());
        assertEquals("1", map.get("a"));
        assertEquals("x", map.get("a", "extra"));
        assertNull(map.get("a", "missing column"));
        assertNull(map.get("c"));
        // The second argument picks the key column: keyed on column 1, the value "2" finds the row
        // whose column 0 is "b".
        CsvMap byValue = new CsvMap(new File("tables", "short_rows.csv"), 1);
        assertEquals("b", byValue.get("2", 0));
    }

    @Test
    public void errors() throws Exception {
        try {
            new CsvMap(new File("tables", "duplicate_keys.csv"));
            fail();
        } catch (Exception e) {
            assertEquals("Key 'a' is already present in duplicate_keys.csv", e.getMessage());
        }
        try {
            new CsvMap(new File("tables", "empty.csv"));
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            new CsvMap(new File("tables", "absent.csv"));
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
        // a column past a short row's end throws rather than giving null
        try {
            // Row b has two fields, so column 2 lies past its end.
            new CsvMap(new File("tables", "short_rows.csv")).get("b", 2);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
