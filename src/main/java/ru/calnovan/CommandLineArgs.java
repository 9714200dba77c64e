package ru.calnovan;

import java.util.HashMap;
import java.util.Map;

/**
 * Options of the form "--name value"; a name with no value after it maps to "".
 */
public class CommandLineArgs {

	public static Map<String, String> parseCommandLineArgs(String[] args) {
		Map<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("--"))
				continue;
			boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
			result.put(args[i].substring(2), hasValue ? args[++i] : "");
		}
		return result;
	}

	/**
	 * Returns null when the option was not given.
	 */
	public static String getArgument(Map<String, String> args, String name) {
		return args.get(name);
	}

	public static String getArgument(Map<String, String> args, String name, String defaultValue) {
		String value = args.get(name);
		return value != null ? value : defaultValue;
	}
}
