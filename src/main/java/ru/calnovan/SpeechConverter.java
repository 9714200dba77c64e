package ru.calnovan;

/**
 * Russian ordinal numbers in words, as day names are spoken: 5 GENITIVE FEMININE gives "пятой",
 * 21 NOMINATIVE NEUTER "двадцать первое".
 */
public class SpeechConverter {

	public enum GrammaticalCase {
		NOMINATIVE,
		GENITIVE
	}

	public enum GrammaticalGender {
		FEMININE,
		NEUTER
	}

	// Ordinal stems for 1..19; the ending follows the case and gender.
	private static final String[] UNITS = { "перв", "втор", "трет", "четвёрт", "пят", "шест", "седьм", "восьм", "девят",
			"десят", "одиннадцат", "двенадцат", "тринадцат", "четырнадцат", "пятнадцат", "шестнадцат", "семнадцат",
			"восемнадцат", "девятнадцат" };
	// Tens 20 and 30: the cardinal before a compound ordinal, the ordinal stem on its own.
	private static final String[] TENS = { "двадцать", "тридцать" };
	private static final String[] TENS_ORDINAL = { "двадцат", "тридцат" };

	/**
	 * Covers 1..39; any other number gives null.
	 */
	public static String speakNumber(int number, GrammaticalCase grCase, GrammaticalGender grGender) {
		if (number < 1 || number > 39)
			return null;
		if (number < 20)
			return ordinal(UNITS[number - 1], grCase, grGender);
		int tens = number / 10 - 2;
		if (number % 10 == 0)
			return ordinal(TENS_ORDINAL[tens], grCase, grGender);
		return TENS[tens] + " " + ordinal(UNITS[number % 10 - 1], grCase, grGender);
	}

	private static String ordinal(String stem, GrammaticalCase grCase, GrammaticalGender grGender) {
		boolean feminine = grGender == GrammaticalGender.FEMININE;
		// "трет" declines with a soft sign: третья, третье, третьей, третьего.
		if (stem.equals("трет")) {
			if (grCase == GrammaticalCase.NOMINATIVE)
				return feminine ? "третья" : "третье";
			return feminine ? "третьей" : "третьего";
		}
		if (grCase == GrammaticalCase.NOMINATIVE)
			return stem + (feminine ? "ая" : "ое");
		return stem + (feminine ? "ой" : "ого");
	}
}
