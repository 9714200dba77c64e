/*
 * Loads a CSV file into memory once, at construction, and answers lookups by key and by column
 * index or header name. The header row fills a name-to-index schema, and each later row is stored
 * under its key cell. A repeated key stops the load with an exception.
 */
package ru.calnovan;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CsvMap {

	public final File source;
	/**
	 * Each row is kept whole, including the key cell, so the column numbers passed to get match
	 * the file's own columns.
	 */
	private final Map<String, String[]> _data = new HashMap<String, String[]>();
	private final Map<String, Integer> _schema = new HashMap<String, Integer>();

	public CsvMap(File source) throws Exception {
		this.source = source;
		load(source, 0);
	}

	public CsvMap(File source, int keyColumn) throws Exception {
		this.source = source;
		load(source, keyColumn);
	}

	public Set<String> keySet() {
		return _data.keySet();
	}

	public String get(String key) {
		// Reads column 1. With the default key column 0, that is the first cell after the key.
		return get(key, 1);
	}

	public String get(String key, int column) {
		String[] row = _data.get(key);
		return row != null ? row[column] : null;
	}

	public String get(String key, String column) {
		Integer i = _schema.get(column);
		return i != null ? get(key, i.intValue()) : null;
	}

	public int size() {
		return _data.size();
	}

	private void load(File source, int keyColumn) throws Exception {
		ICsvReader r = CsvReaderProvider.provideReader(source);
		try {
			// read header
			String[] row = r.readNext();
			// Header names map to their 0-based column index, which get(key, String) looks up; if
			// a header name repeats, the last index wins.
			for (int i = 0; i < row.length; i++)
				_schema.put(row[i], i);

			// read data
			while ((row = r.readNext()) != null) {
				String key = row[keyColumn];
				// Duplicate keys are rejected rather than overwritten; finally closes the reader as the
				// exception leaves.
				if (_data.containsKey(key)) {
					throw new Exception(String.format("Key '%s' is already present in %s", key, source.getName()));
				}
				_data.put(key, row);
			}
		} finally {
			r.close();
		}
	}
}
