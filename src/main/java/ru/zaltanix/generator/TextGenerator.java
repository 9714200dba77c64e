/*
 * Produces plain text for reading a day's lectionary aloud, a list of the day's option names, or
 * the text of a Bible chapter. Each method catches every exception. It then returns null, or the
 * empty or partial list collected so far.
 */
package ru.zaltanix.generator;

import java.util.ArrayList;
import java.util.List;

import ru.zaltanix.bible.BibleData;
import ru.zaltanix.bible.BibleQuote;
import ru.zaltanix.bible.BibleQuoteContainer;
import ru.zaltanix.lectionary.DataSchema;
import ru.zaltanix.lectionary.DayReadings;
import ru.zaltanix.lectionary.Lectionary;
import ru.calnovan.CsvMap;
import ru.calnovan.Date;
import ru.calnovan.Translator;

public class TextGenerator {

	public TextGenerator() {
	}

	public String readingsText(Lectionary lectionary, Date date, int optionIndex) {
		try {
			CsvMap bibleMap = BibleData.bibleMap(Translator.getLocale());
			StringBuilder sb = new StringBuilder();

			// optionIndex picks one of the day's reading variants.
			DayReadings dayReadings = lectionary.readingForDate(date, optionIndex, null);

			sb.append(dayReadings.dayNameSpeech);
			sb.append(".\n\n");

			for (DataSchema.Key key : dayReadings.keySet()) {
				if (key == DataSchema.Key.ALLELUIA)
					continue;

				// Only the first quote of each entry is used, and every part is followed by a
				// period and a blank line.
				BibleQuote bq = dayReadings.get(key).first();
				sb.append(announcedLocalBookName(bibleMap, bq.beginWithBook));
				sb.append(".\n\n");
				sb.append(bq.niceText());
				sb.append(".\n\n");
			}
			// Square brackets, em dashes, hyphens, backslashes and slashes are replaced by spaces
			// throughout the text, including the day name.
			return sb.toString().replaceAll("[\\[\\]\u2014\\-\\\\\\/]", " ");
		} catch (Exception e) {
			return null;
		}
	}

	public List <String> readingsList(Lectionary lectionary, Date date) {
		List <String> r = new ArrayList <String>();
		try {
			List <DayReadings> dayReadings = lectionary.readingsForDate(date, null);
			for (int readingsIdx = 0; readingsIdx < dayReadings.size(); ++readingsIdx) {
				DayReadings readings = dayReadings.get(readingsIdx);
				// Keeps the first occurrence of each day name, so variants that share a name
				// appear once, in their original order.
				if (r.contains(readings.dayName)) {
					continue;
				}
				r.add(readings.dayName);
			}
		} catch (Exception e) {}
		return r;
	}

	public String bibleChapterText(String bibleAbbreviation, int chapterIndex) {
		try {
			BibleQuote bq =  new BibleQuoteContainer(bibleAbbreviation, chapterIndex, null).first();
			return bq.text;
		} catch (Exception e) {
			return null;
		}
	}

	private String announcedLocalBookName(CsvMap bibleMap, String bibleBookAbbreviation) {
		// Psalms are announced by the translated "Responsorial Psalm" title instead of the book's
		// local name.
		return
			bibleBookAbbreviation.equals("Ps") ? Translator.tr("Responsorial Psalm") :
			bibleMap.get(bibleBookAbbreviation, "local_name");
	}
}
