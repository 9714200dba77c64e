/*
 * Holds the reading references of one CSV row. Each reading is exposed as a field and, when
 * present, is also recorded in a key-ordered map that DayReadings walks to build quotes.
 */
package ru.zaltanix.lectionary;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class DayReadingRefs {

  final Map<DataSchema.Key, String> _refs = new TreeMap<>();

  final String firstReading;
  final String psalm;
  final String secondReading;
  final String alleluia;
  final String gospel;
  final String dayName;
  final int lect;
  /**
   * Left unset by the constructor; Lectionary.refsForDate fills it in for each variant.
   */
  String variantName;

  DayReadingRefs(DataSchema schema, String[] row) {
    dayName = schema.dataForKey(row, DataSchema.Key.DAY);
    firstReading = getData(schema,row, DataSchema.Key.FIRST_READING);
    psalm = getData(schema, row, DataSchema.Key.PSALM);
    secondReading = getData(schema, row, DataSchema.Key.SECOND_READING);
    alleluia = getData(schema, row, DataSchema.Key.ALLELUIA);
    gospel = getData(schema, row, DataSchema.Key.GOSPEL);
    // Only the last three digits are kept, so 1123 gives 123. A missing number makes parseInt
    // throw.
    lect = Integer.parseInt(schema.dataForKey(row, DataSchema.Key.NUMBER)) % 1000;
  }

  Set<DataSchema.Key> keySet() {
    return _refs.keySet();
  }

  String get(DataSchema.Key key) {
    return _refs.get(key);
  }

  String getData(DataSchema schema, String[] row, DataSchema.Key key) {
    String data = schema.dataForKey(row, key);
    if (data != null) {
      _refs.put(key, data);
    }
    return data;
  }
}
