/*
 * Loads one lectionary CSV into a map from lectionary number to parsed reading references. The
 * first row is read as the header and turned into a DataSchema, then every later row is keyed by
 * the value of its number column.
 */
package ru.zaltanix.lectionary;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.calnovan.CsvReaderProvider;
import ru.calnovan.ICsvReader;

class CsvData {

  private final Map<Integer, DayReadingRefs> _data = new HashMap<>();
  private final File _file;

  CsvData(File file) throws Exception {
    _file = file;
    ICsvReader reader = CsvReaderProvider.provideReader(file);
    try {
      DataSchema schema = new DataSchema(reader.readNext());
      String[] row;
      while ((row = reader.readNext()) != null) {
        // A row without a usable number makes parseInt throw, as does a duplicate key below; in
        // both cases the finally block still closes the reader.
        Integer key = Integer.parseInt(schema.dataForKey(row, DataSchema.Key.NUMBER));
        if (_data.containsKey(key)) {
          String errorMessage = String.format("Key %d already exists in %s", key, _file.getAbsolutePath());
          throw new Exception(errorMessage);
        }
        _data.put(key, new DayReadingRefs(schema, row));
      }
    } finally {
      reader.close();
    }
  }

  DayReadingRefs readingsForKey(int key) {
    return _data.get(key);
  }

}
