/*
 * Opens files under DataDir.DATA_DIR, resolved against the working directory rather than the
 * classpath.
 */
package ru.calnovan.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import ru.calnovan.IInputStreamFactory;

public class InputStreamFactory implements IInputStreamFactory {
    @Override
    public InputStream openStream(File file) throws Exception {
        return new FileInputStream(new File(DataDir.DATA_DIR, file.getPath()));
    }
}
