/*
 * Reads CSV one row at a time; CsvMap takes a null from readNext as the end of input.
 */
package ru.calnovan;

import java.io.IOException;

public interface ICsvReader {

	String[] readNext() throws IOException;

	void close() throws IOException;
}
