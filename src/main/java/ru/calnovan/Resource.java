/*
 * Names of resource directories, such as tables, where Translator looks for its translation CSVs.
 */
package ru.calnovan;

public class Resource {

	public static final String BIBLE_DIR_PREFIX = "bible_";

	public static final String LECTIONARY_DIR = "lectionary";

	public static final String TABLES_DIR = "tables";
}
