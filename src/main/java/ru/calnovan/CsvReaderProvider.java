/*
 * Opens sources for CsvMap through the static, reassignable inputFactory and wraps each stream in
 * a CsvReader.
 */
package ru.calnovan;

import java.io.File;

import ru.calnovan.impl.CsvReader;
import ru.calnovan.impl.InputStreamFactory;

public class CsvReaderProvider {

	public static IInputStreamFactory inputFactory = new InputStreamFactory();

	public static ICsvReader provideReader(File source) throws Exception {
		return new CsvReader(inputFactory.openStream(source));
	}
}
