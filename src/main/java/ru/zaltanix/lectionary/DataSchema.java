/*
 * Maps the columns of a lectionary CSV header to the fixed set of reading keys, then pulls and
 * normalizes cell text from data rows by key. The header is matched once by substring, and later
 * lookups go through the recorded column index. Cells that hold nothing usable after cleaning come
 * back as null.
 */
package ru.zaltanix.lectionary;

import java.util.Map;
import java.util.TreeMap;

public class DataSchema {
  public enum Key {
    NUMBER,
    DAY,
    FIRST_READING,
    PSALM,
    SECOND_READING,
    ALLELUIA,
    GOSPEL
  }

  private Map<Key, Integer> _map = new TreeMap<>();

  static public String toString(Key key) {
    switch (key) {
      case NUMBER:
        return "Lect #";
      case DAY:
        return "Day";
      case FIRST_READING:
        return "First Reading";
      case PSALM:
        return "Responsorial Psalm";
      case SECOND_READING:
        return "Second Reading";
      case ALLELUIA:
        return "Alleluia";
      case GOSPEL:
        return "Gospel";
    }
    return "?";
  }

  DataSchema(String[] headerLine) {
    for (int i = 0; i < headerLine.length; i++) {
      // The tests run in this order and the first hit wins, so a header containing both "Gospel"
      // and "Day" counts as GOSPEL. A later header matching the same key replaces the earlier
      // index.
      if (headerLine[i].contains("*#*")) {
        _map.put(Key.NUMBER, i);
      } else if (headerLine[i].contains("First Reading")) {
        _map.put(Key.FIRST_READING, i);
      } else if (headerLine[i].contains("Responsorial Psalm")) {
        _map.put(Key.PSALM, i);
      } else if (headerLine[i].contains("Second Reading")) {
        _map.put(Key.SECOND_READING, i);
      } else if (headerLine[i].contains("Alleluia")) {
        _map.put(Key.ALLELUIA, i);
      } else if (headerLine[i].contains("Gospel")) {
        _map.put(Key.GOSPEL, i);
      } else if (headerLine[i].contains("Sunday") ||
                 headerLine[i].contains("Day") ||
                 headerLine[i].contains("Feast")) {
        _map.put(Key.DAY, i);
      }
    }
  }

  /**
   * Returns -1 when the header had no column for the key.
   */
  int indexForKey(Key key) {
    int index = -1;
    if (_map.containsKey(key)) {
      index = _map.get(key);
    }
    return index;
  }

  /**
   * Returns null when the key has no column; otherwise the row must be long enough to hold that
   * index.
   */
  String dataForKey(String[] row, Key key) {
    String data = null;
    int index = indexForKey(key);
    if (index >= 0) {
      data = cleanString(row[index]);
    }
    return data;
  }

  String cleanString(String s) {
    String r = null;
    // Placeholder cells ("x", "*x*") and cells opening with a parenthesis or bracket give null.
    // Example: "cf. Lk 1:26–38" loses "cf." and its en dash becomes "-", giving "Lk 1:26-38". The
    // parenthesis and bracket patterns are greedy, removing everything from the first opening mark
    // to the last closing one.
    if (s != null && !s.equals("x") && !s.equals("*x*") && !s.startsWith("(") && !s.startsWith("[")) {
      r = (s.replaceAll("\\*", "")
              .replaceAll("—|–", "-")
              .replaceAll("opt:", "")
              .replaceAll("cf.", "")
              .replaceAll("See", "")
              .replaceAll("\\n", " ")
              .replaceAll("\\(.*\\)", "")
              .replaceAll("\\[.*\\]", "")
              .trim());
      if (r.isEmpty()) {
        r = null;
      }
    }
    return r;
  }
}
