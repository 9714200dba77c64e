/*
 * Converts between integers and Roman numerals using two tables filled on first use. toRomanNumber
 * greedily takes the largest value from the ordered numeral table, which includes subtractive
 * pairs. toDecimal scans from left to right, adding each symbol's value.
 */
package ru.calnovan;

import java.util.LinkedHashMap;
import java.util.Map;

public class RomanNumbers {

	static Map<String, Integer> romanNumerals = new LinkedHashMap<String, Integer>();

	public static String toRomanNumber(int number) {
		if (romanNumerals.isEmpty())
			init();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> entry : romanNumerals.entrySet()) {
			// For 1994: M leaves 994, CM leaves 94, XC leaves 4 and IV leaves 0, giving MCMXCIV.
			int matches = number / entry.getValue();
			for (int i = 0; i < matches; i++)
				sb.append(entry.getKey());
			number %= entry.getValue();
		}
		return sb.toString();
	}

	private static LinkedHashMap<Character, Integer> romanValues = new LinkedHashMap<Character, Integer>();

	public static int toDecimal(String roman) {
		if (romanValues.isEmpty())
			init();
		int pos = 0;
		int result = 0;
		while (pos < roman.length()) {
			// A character missing from the table gives null, and unboxing it throws
			// NullPointerException; lowercase letters are missing too.
			int intNumeral = romanValues.get(roman.charAt(pos));
			pos++;
			if (pos < roman.length()) {
				int nextIntNumeral = romanValues.get(roman.charAt(pos));
				if (intNumeral >= nextIntNumeral) {
					result += intNumeral;
				} else {
					// A smaller numeral before a larger one forms a pair: IX adds 10 - 1 = 9 and
					// skips both characters.
					result += (nextIntNumeral - intNumeral);
					pos++;
				}
			} else {
				result += intNumeral;
			}
		}

		return result;
	}

	private static void init() {
		romanNumerals.put("M", 1000);
		romanNumerals.put("CM", 900);
		romanNumerals.put("D", 500);
		romanNumerals.put("CD", 400);
		romanNumerals.put("C", 100);
		romanNumerals.put("XC", 90);
		romanNumerals.put("L", 50);
		romanNumerals.put("XL", 40);
		romanNumerals.put("X", 10);
		romanNumerals.put("IX", 9);
		romanNumerals.put("V", 5);
		romanNumerals.put("IV", 4);
		romanNumerals.put("I", 1);

		romanValues.put('M', 1000);
		romanValues.put('D', 500);
		romanValues.put('C', 100);
		romanValues.put('L', 50);
		romanValues.put('X', 10);
		romanValues.put('V', 5);
		romanValues.put('I', 1);
	}
}
