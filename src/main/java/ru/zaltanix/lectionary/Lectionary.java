/*
 * Answers date queries with the readings of the day. A date first selects a cached LiturgicalYear,
 * which yields a LiturgicalDay. For each of the day's variants, a CSV file is chosen by weekday or
 * Sunday and by season; that file is parsed once and cached, and the variant's key picks a row of
 * reading references that DayReadings turns into quotes. _year and _data hold the most recently
 * selected year and file, so updateYear must run before a day is built and updateSource before a
 * row is looked up.
 */
package ru.zaltanix.lectionary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zaltanix.bible.BibleQuote;
import ru.zaltanix.bible.DefaultQuoteFormatter;
import ru.zaltanix.bible.IQuoteFormatter;
import ru.calnovan.Date;
import ru.calnovan.DateRange;
import ru.calnovan.Translator;

public class Lectionary {
  final static boolean DEBUG = false;
  private LiturgicalYear _year;
  private CsvData _data;
  /**
   * Keyed by the File path, so each CSV is parsed at most once per Lectionary instance.
   */
  private Map<File, CsvData> _dataCache = new HashMap<>();
  /**
   * Holds one LiturgicalYear per calendar year, built for this instance's localCalendar.
   */
  private Map<Integer, LiturgicalYear> _yearCache = new HashMap<>();
  public final LocalCalendar localCalendar;

  public enum LocalCalendar {
    RU,
    USA
  }

  public static Lectionary provideLectionaryRu() {
    return new Lectionary(LocalCalendar.RU);
  }

  public Lectionary(LocalCalendar localCalendar) {
    this.localCalendar = localCalendar;
  }

  /**
   * An exception while building the year or day is thrown on, wrapped, with its cause.
   */
  public LiturgicalDay dayForDate(Date date) {
    try {
      updateYear(date);
      return new LiturgicalDay(date, _year);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public List<DayReadings> readingsForDate(Date date, IQuoteFormatter quoteFormatter) throws Exception {
    List<DayReadings> dayReadingsList = new ArrayList<>();
    for (DayReadingRefs dayReadingRefs : refsForDate(date)) {
      dayReadingsList.add(new DayReadings(dayReadingRefs, quoteFormatter, date));
    }
    return dayReadingsList;
  }

  public DayReadings readingForDate(Date date, int variant, IQuoteFormatter quoteFormatter) throws Exception {
    return new DayReadings(refForDate(date, variant), quoteFormatter, date);
  }

  public List<DayReadings> readingsForDate(Date date) throws Exception {
      return readingsForDate(date, new DefaultQuoteFormatter());
  }

  List<DayReadingRefs> refsForDate(Date date) throws Exception {
    List<DayReadingRefs> dayReadingRefsList = new ArrayList<>();
    LiturgicalDay day = dayForDate(date);
    for (int variant = 0; variant < day.variantCount(); variant++) {
      // The variant must be set before updateSource, because the source file and the key depend on
      // it.
      day.setVariant(variant);
      updateSource(day);
      DayReadingRefs readings = _data.readingsForKey(day.key());
      // This is the object cached inside CsvData, so the name written here stays on it for later
      // lookups of the same row.
      readings.variantName = day.variantName();
      dayReadingRefsList.add(readings);
    }
    return dayReadingRefsList;
  }

  /**
   * Unlike refsForDate, this method assigns no variant name to the returned refs.
   */
  DayReadingRefs refForDate(Date date, int variant) throws Exception {
    LiturgicalDay day = dayForDate(date);
    day.setVariant(variant);
    updateSource(day);
    return _data.readingsForKey(day.key());
  }

  private void updateYear(Date date) throws Exception {
    int year = date.year();
    if (!_yearCache.containsKey(year)) {
      _yearCache.put(year, new LiturgicalYear(year, localCalendar));
    }
    _year = _yearCache.get(year);
  }

  private void updateSource(LiturgicalDay day) throws Exception {
    File path = sourceFile(day);
    if (!_dataCache.containsKey(path)) {
      _dataCache.put(path, new CsvData(path));
    }
    _data = _dataCache.get(path);
  }

  private File sourceFile(LiturgicalDay day) {
    // A relative path resolved against the working directory, for example
    // "lectionary/OrdinaryB.csv".
    return new File("lectionary", sourceName(day) + ".csv");
  }

  private static String sourceName(LiturgicalDay day) {
    // Weekdays and Sundays map to different files, but the triduum maps to "Easter" in both. In
    // ordinary time the cycle picks the file: a weekday with cycle 0 uses "Weekdays-OT-I" and any
    // other cycle uses "Weekdays-OT-II". A Sunday maps cycle 0 to OrdinaryA, cycle 1 to OrdinaryB
    // and any other value to OrdinaryC.
    if (day.isWeekday()) {
      switch (day.season()) {
        case ADVENT:
          return "Weekdays-Advent";
        case CHRISTMAS:
          return "Weekdays-Christmas";
        case EASTER_TRIDUUM:
          return "Easter";
        case EASTER:
          return "Weekdays-Easter";
        case LENT:
          return "Weekdays-Lent";
        case ORDINARY:
          return day.cycle() == 0?"Weekdays-OT-I":"Weekdays-OT-II";
        case PROPER:
          return "Solemnities";
      }
    } else {
      switch (day.season()) {
        case ADVENT:
          return "Advent";
        case CHRISTMAS:
          return "Christmas";
        case EASTER_TRIDUUM:
        case EASTER:
          return "Easter";
        case LENT:
          return "Lent";
        case ORDINARY:
          return day.cycle() == 0?"OrdinaryA":day.cycle() == 1?"OrdinaryB":"OrdinaryC";
        case PROPER:
          return "Solemnities";
      }
    }
    return null;
  }

  /**
   * Prints the readings of the first variant for today, using the Russian locale.
   */
  public static void main(String[] args) throws Exception {
    Date date = new Date();
    Translator.setLocale("ru");
    Lectionary lectionary = new Lectionary(LocalCalendar.RU);
    List<DayReadings> readings = lectionary.readingsForDate(date);
    printReadings(readings.get(0));
  }

  static void printReadings(DayReadings readings) {
    System.out.println("------");
    System.out.println(readings.dayName);
    for (DataSchema.Key key : readings.keySet()) {
      BibleQuote quote = readings.get(key).first();
      System.out.println("------");
      System.out.println(String.format("%s: %s", Translator.tr(DataSchema.toString(key)), quote.ref));
      System.out.println(quote.text);
    }
    System.out.println("------");
  }

  /**
   * Prints a tab-separated table with one line per variant for each date that DateRange yields
   * over one year from January 1. Missing references print as empty cells.
   */
  static void printYearReadings(int year) throws Exception {
    Date start = new Date(year, Date.JANUARY, 1);
    Lectionary lectionary = new Lectionary(LocalCalendar.RU);
    System.out.println("date\ttitle\tlect#\t1st reading\tpsalm\t2nd reading\talleluia\tgospel");
    for (Date date : DateRange.years(start, 1)) {
      List<DayReadingRefs> refs = lectionary.refsForDate(date);
      printRefsForDate(date, refs);
    }
  }

  private static void printRefsForDate(Date date, List<DayReadingRefs> refs) throws Exception {
    for (DayReadingRefs ref : refs) {
      System.out.print(date.toString());
      System.out.print("\t" + tidy(ref.dayName));
      System.out.print("\t" + Integer.toString(ref.lect));
      System.out.print("\t" + tidy(ref.firstReading));
      System.out.print("\t" + tidy(ref.psalm));
      System.out.print("\t" + tidy(ref.secondReading));
      System.out.print("\t" + tidy(ref.alleluia));
      System.out.print("\t" + tidy(ref.gospel));
      System.out.println("");
    }
  }

  private static String tidy(String s) {
    return s == null ? "" : s;
  }

}
