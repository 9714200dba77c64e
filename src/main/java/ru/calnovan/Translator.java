/*
 * Looks up translated strings in a static table loaded from tables/tr_<locale>.csv and keyed by
 * the first column. When no table is loaded, as for locale "us", tr and trn return the key
 * unchanged and extra returns an empty string.
 */
package ru.calnovan;

import java.io.File;

public class Translator {

	private static String _locale = "ru";
	private static CsvMap _trMap;

	public static String tr(String key) {
		if (_trMap == null)
			return key;
		String t = _trMap.get(key);
		return t != null ? t : key;
	}

	public static String trn(String key) {
		if (_trMap == null)
			return key;
		// Unlike tr, this gives null for a missing key once a table is loaded.
		return _trMap.get(key);
	}

	public static String extra(String key) {
		if (_trMap == null)
			return "";
		String t = _trMap.get(key, 2);
		return t != null ? t : "";
	}

	public static void setLocale(String locale) throws Exception {
		if (_trMap != null && _locale != null && _locale.equals(locale))
			return;

		if ("us".equals(locale)) {
			_locale = locale;
			_trMap = null;
			return;
		}

		String fileName = String.format("tr_%s.csv", locale);
		_trMap = new CsvMap(new File(Resource.TABLES_DIR, fileName));
		// Only a loaded table changes the locale, so a failed load is tried again.
		_locale = locale;
	}

	public static String getLocale() {
		return _locale;
	}
}
