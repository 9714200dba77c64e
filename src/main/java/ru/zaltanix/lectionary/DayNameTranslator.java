/*
 * Turns the English day names found in the lectionary CSVs into localized titles. translate tries
 * a chain of season-specific regular expressions, rewrites week and Sunday numbers as Roman
 * numerals and fills a template passed through Translator.trn, falling back to translating the
 * whole name. translateForSpeech builds on that result and, for the Russian locale only, expands
 * abbreviations and spells out the Roman numeral so the text can be read aloud.
 */
package ru.zaltanix.lectionary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.calnovan.Date;
import ru.calnovan.RomanNumbers;
import ru.calnovan.SpeechConverter;
import ru.calnovan.Translator;

class DayNameTranslator {

  static String translate(String dayName, Date date) {
    // The branches form one else-if chain. Once a condition picks a branch, a name that none of
    // its patterns match skips every later branch and goes straight to the plain translation at
    // the end.
    if (dayName.contains("in Ordinary Time") || dayName.startsWith("Week")) {
      Matcher matcher = Pattern.compile("Week (\\d+) - ([a-zA-Z]+)").matcher(dayName);
      if (matcher.matches()) {
        // Example: "Week 5 - Monday" gives the template "Week %s in Ordinary Time - %s" filled
        // with "V" and the translated "Monday".
        return String.format(Translator.trn("Week %s in Ordinary Time - %s"), toRoman(matcher.group(1)), Translator.trn(matcher.group(2)));
      }
      matcher = Pattern.compile("(\\d+)[a-z]+ Sunday in Ordinary Time.*").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("%s Sunday in Ordinary Time"), toRoman(matcher.group(1)));
      }
      // This check is needed because "34th or Last Sunday..." fails the pattern above, which
      // expects " Sunday" right after the ordinal suffix.
      if (dayName.startsWith("34th or Last Sunday in Ordinary Time")) {
        return Translator.trn("Solemnity of Our Lord Jesus Christ the King");
      }
    } else if (dayName.contains("after Ash Wed")) {
      Matcher matcher = Pattern.compile("([a-zA-Z]+) after Ash Wed.*").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("%s after Ash Wednesday"), Translator.trn(matcher.group(1)));
      }
    } else if (dayName.contains("Lent")) {
      Matcher matcher = Pattern.compile("(\\d)[a-z]+ Week of Lent - ([a-zA-Z]+)").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("%s Week of Lent - %s"), toRoman(matcher.group(1)), Translator.trn(matcher.group(2)));
      }
      matcher = Pattern.compile("(\\d)[a-z]+ Sunday of Lent.*").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("%s Sunday of Lent"), toRoman(matcher.group(1)));
      }
    } else if (dayName.contains("Holy Week")) {
      Matcher matcher = Pattern.compile("Holy Week - ([a-zA-Z]+)").matcher(dayName);
      if (matcher.matches()) {
        String week = matcher.group(1);
        // Unlike the other branches, this one translates the whole formatted name rather than a
        // template.
        return Translator.trn(String.format("Holy Week - %s", week));
      }
    } else if (dayName.startsWith("Octave of Easter")) {
      Matcher matcher = Pattern.compile("Octave of Easter - ([a-zA-Z]+)").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("Octave of Easter - %s"), Translator.trn(matcher.group(1)));
      }
    } else if (dayName.contains("Easter")) {
      Matcher matcher = Pattern.compile("(\\d+)[a-z]+ Week of Easter - ([a-zA-Z]+)").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("%s Week of Easter - %s"), toRoman(matcher.group(1)), Translator.trn(matcher.group(2)));
      }
      matcher = Pattern.compile("(\\d)[a-z]+ Sunday of Easter.*").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("%s Sunday of Easter"), toRoman(matcher.group(1)));
      }
    } else if (dayName.contains("Advent")) {
      Matcher matcher = Pattern.compile("(\\d)[a-z]+ Week of Advent - ([a-zA-Z]+)").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("%s Week of Advent - %s"), toRoman(matcher.group(1)), Translator.trn(matcher.group(2)));
      }
      matcher = Pattern.compile("(\\d)[a-z]+ Sunday of Advent.*").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("%s Sunday of Advent"), toRoman(matcher.group(1)));
      }
    } else if (dayName.startsWith("Dec")) {
      // Accepts "Dec." or a longer lower-case spelling before the day number. For example, "Dec.
      // 29" becomes the "December %s" template filled with "29".
      Matcher matcher = Pattern.compile("Dec[\\.a-z]+ (\\d+).*").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("December %s"), matcher.group(1));
      }
    } else if (dayName.startsWith("Jan")) {
      Matcher matcher = Pattern.compile("Jan\\. (\\d+).*").matcher(dayName);
      if (matcher.matches()) {
        return String.format(Translator.trn("January %s"), matcher.group(1));
      }
    } else if (dayName.contains("after Epiphany") && !dayName.contains("Baptism of the Lord")) {
      Matcher matcher = Pattern.compile("[a-zA-Z]+ after Epiphany.*").matcher(dayName);
      if (matcher.matches()) {
        // The weekday comes from the date itself, not from the word in front of "after Epiphany".
        String weekDay = weekDayName(date);
        return String.format(Translator.trn("%s after Epiphany"), Translator.trn(weekDay));
      }
    }

    return Translator.trn(dayName);
  }

  /**
   * Both extra steps act only in the Russian locale; in any other locale the result equals
   * translate.
   */
  static String translateForSpeech(String dayName, Date date) {
    String tr = translate(dayName, date);
    tr = extraTr(dayName, tr);
    tr = numberize(tr);
    return tr;
  }

  static String toRoman(String number) {
    return RomanNumbers.toRomanNumber(Integer.parseInt(number));
  }

  /**
   * Returns an empty string if the day-of-week value matches none of the Date constants.
   */
  static String weekDayName(Date date) {
    String weekDay = "";
    switch (date.dayOfWeek()) {
      case Date.SUNDAY: weekDay = "Sunday"; break;
      case Date.MONDAY: weekDay = "Monday"; break;
      case Date.TUESDAY: weekDay = "Tuesday"; break;
      case Date.WEDNESDAY: weekDay = "Wednesday"; break;
      case Date.THURSDAY: weekDay = "Thursday"; break;
      case Date.FRIDAY: weekDay = "Friday"; break;
      case Date.SATURDAY: weekDay = "Saturday"; break;
    }
    return weekDay;
  }

  private static String numberize(String s) {
    if (!Translator.getLocale().equals("ru")) {
      return s;
    }
    s = s.toUpperCase();

    // The grammatical case and gender follow the noun in the upper-cased text: "НЕДЕЛИ" gives
    // genitive feminine, "ВОСКРЕСЕНЬЕ" gives nominative neuter, and anything else is returned
    // unchanged.
    SpeechConverter.GrammaticalCase grCase;
    SpeechConverter.GrammaticalGender grGender;
    if (s.contains("НЕДЕЛИ")) {
      grCase = SpeechConverter.GrammaticalCase.GENITIVE;
      grGender = SpeechConverter.GrammaticalGender.FEMININE;
    } else if (s.contains("ВОСКРЕСЕНЬЕ")) {
      grCase = SpeechConverter.GrammaticalCase.NOMINATIVE;
      grGender = SpeechConverter.GrammaticalGender.NEUTER;
    } else {
      return s;
    }

    // Only the first run of Roman numeral letters is replaced. For example, "II" becomes the
    // spoken form of 2, or the digits "2" if SpeechConverter returns null.
    Pattern p = Pattern.compile("([IVXL]+)");
    Matcher m = p.matcher(s);
    if (!m.find()) {
      return s;
    }

    int number = RomanNumbers.toDecimal(m.group(1));
    String replacement = SpeechConverter.speakNumber(number, grCase, grGender);
    s = m.replaceFirst(replacement == null ? Integer.toString(number) : replacement);

    return s;
  }

  private static String extraTr(String dayName, String tr) {
    // Russian only: replaces the abbreviations in the upper-cased name with the extra text
    if (!Translator.getLocale().equals("ru")) {
      return tr;
    }
    // The extra text is looked up by the original English name, not by the translation. When there
    // is no extra text, the translation keeps its original case.
    String sv = Translator.extra(dayName);
    if (sv != null && !sv.isEmpty()) {
      tr = tr.toUpperCase().replaceAll("(СВ\\.)|(СВВ\\.)", sv);
    }

    return tr;
  }
}
