/*
 * Opens an input stream for a source path, so CSV loading can switch storage.
 */
package ru.calnovan;

import java.io.File;
import java.io.InputStream;

public interface IInputStreamFactory {

	InputStream openStream(File fileName) throws Exception;
}
