/*
 * Maps verse references to other chapter and verse numbers for a region, using a per-book table
 * read from tables/verse_map_<region>.csv. getInstance builds one transformer per region and
 * caches it. transformRef then tries an exact match for the verse, then a chapter-wide entry, and
 * otherwise returns the reference as given.
 */
package ru.zaltanix.bible;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.calnovan.CsvReaderProvider;
import ru.calnovan.ICsvReader;

class RefTransformer {

	/**
	 * Book abbreviation to per-verse mapping. It is null when the region needs no mapping, and
	 * then transformRef returns every ref as given.
	 */
	private final Map<String, Map<AtomicRef, AtomicRef>> _transformData;


	private static Map<String, RefTransformer> _instanceMap = new TreeMap<String, RefTransformer>();

	/**
	 * Lazily creates and caches one instance per region, so each region's table is read once and
	 * later calls return the same object.
	 */
	static RefTransformer getInstance(String region) throws Exception {
		if(!_instanceMap.containsKey(region)) {
			_instanceMap.put(region, new RefTransformer(region));
		}
		return _instanceMap.get(region);
	}

	AtomicRef transformRef(String bookAbbreviation, AtomicRef ref) throws Exception {

		if (_transformData == null) {
			return ref;
		}

		Map<AtomicRef, AtomicRef> versesMap = _transformData.get(bookAbbreviation);

		if (versesMap == null) {
			return ref;
		}

		if (ref.intVerse == 0) {
			// ATM do not know how to work with this
			throw new Exception("transformRef does not support whildchar verses");
		}
		// Lookup exact verse
		AtomicRef newRef = versesMap.get(ref);

		if (newRef != null) {
			return newRef;
		}

		// Lookup for wildchar verse
		AtomicRef wcRef = versesMap.get(new AtomicRef(ref.chapter, 0));

		// A key with verse 0 covers a whole chapter, and its value holds the target chapter plus a
		// verse offset. For example, a stored value of 4:2 for chapter 3 turns ref 3:5 into 4:7.
		if (wcRef != null) {
			// return verse by its relative order
			return new AtomicRef(wcRef.chapter, ref.intVerse + wcRef.intVerse);
		}
		// Return original ref if translation does not contain any
		return ref;
	}

	private RefTransformer(String region) throws Exception {
		String mapFileName = String.format("verse_map_%s.csv", region);

		// Region "us" or null needs no mapping, so no file is read. Any other region loads its
		// table from the tables directory, relative to the working directory.
		if (region == null || region.equals("us")) {
			_transformData = null;
		} else {
			_transformData = new HashMap<String, Map<AtomicRef, AtomicRef>>();
			loadData(new File("tables", mapFileName));
		}
	}

	private void loadData(File csvFile) throws Exception {
		ICsvReader reader = CsvReaderProvider.provideReader(csvFile);

		// The first row is a header. Each later row holds a book abbreviation, a source reference
		// and a target.
		reader.readNext(); // Skip header line

		String[] row;
		while ((row = reader.readNext()) != null) {
			String bookAbbreviation = row[0];
			ParsedRef from = new ParsedRef(bookAbbreviation, row[1]);
			AtomicRef to = new AtomicRef(row[2]);

			Map<AtomicRef, AtomicRef> versesMap = _transformData.get(bookAbbreviation);

			if (versesMap == null) {
				versesMap = new HashMap<AtomicRef, AtomicRef>();
				_transformData.put(bookAbbreviation, versesMap);
			}

			for (AtomicRef ref: from.verses) {
				// The target column is used as an offset: each verse of the source reference is
				// shifted by its chapter and verse. A later row for the same verse replaces the
				// earlier mapping.
				AtomicRef transformedRef = new AtomicRef(ref.chapter + to.chapter, ref.intVerse + to.intVerse);
				versesMap.put(ref, transformedRef);
			}
		}
		reader.close();
	}
}
