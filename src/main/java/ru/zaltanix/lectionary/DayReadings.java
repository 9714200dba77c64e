/*
 * Resolves one day's reading references into quote containers and localized titles. Each present
 * reference becomes a BibleQuoteContainer built with the supplied formatter. The container is
 * stored both in its public field and in a map whose enum-ordered keys let callers go through the
 * readings in order from first reading to gospel.
 */
package ru.zaltanix.lectionary;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.zaltanix.bible.BibleQuoteContainer;
import ru.zaltanix.bible.IQuoteFormatter;
import ru.calnovan.Date;
import ru.calnovan.Translator;

public class DayReadings {
  public final String dayName;
  public final String dayNameSpeech;
  public final String variantName;
  public final BibleQuoteContainer firstReading;
  public final BibleQuoteContainer psalm;
  public final BibleQuoteContainer secondReading;
  public final BibleQuoteContainer alleluia;
  public final BibleQuoteContainer gospel;
  /**
   * A TreeMap over the enum orders its entries by declaration order. An absent reading has no
   * entry here and a null field.
   */
  private final Map<DataSchema.Key, BibleQuoteContainer> _readings = new TreeMap<>();

  DayReadings(DayReadingRefs refs, IQuoteFormatter quoteFormatter, Date date) throws Exception {
    dayName = DayNameTranslator.translate(refs.dayName, date);
    dayNameSpeech = DayNameTranslator.translateForSpeech(refs.dayName, date);
    variantName = Translator.tr(refs.variantName);
    firstReading = getBibleQuote(DataSchema.Key.FIRST_READING, refs, quoteFormatter);
    psalm = getBibleQuote(DataSchema.Key.PSALM, refs, quoteFormatter);
    secondReading = getBibleQuote(DataSchema.Key.SECOND_READING, refs, quoteFormatter);
    alleluia = getBibleQuote(DataSchema.Key.ALLELUIA, refs, quoteFormatter);
    gospel = getBibleQuote(DataSchema.Key.GOSPEL, refs, quoteFormatter);
  }

  private BibleQuoteContainer getBibleQuote(DataSchema.Key key, DayReadingRefs refs, IQuoteFormatter quoteFormatter) throws Exception {
    BibleQuoteContainer quoteContainer = null;
    String refString = refs.get(key);
    if (refString != null) {
      // Any exception from the container constructor propagates out of the DayReadings
      // constructor, so no object is built for that day.
      quoteContainer = new BibleQuoteContainer(refString, quoteFormatter);
    }
    if (quoteContainer != null) {
      _readings.put(key, quoteContainer);
    }
    return quoteContainer;
  }

  public Set<DataSchema.Key> keySet() {
    return _readings.keySet();
  }

  public BibleQuoteContainer get(DataSchema.Key key) {
    return _readings.get(key);
  }
}
