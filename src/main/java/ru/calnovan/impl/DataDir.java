/*
 * Builds file paths under the resources directory using the platform separator.
 */
package ru.calnovan.impl;

import java.io.File;

public class DataDir {
    static final String DATA_DIR = "src/main/resources";

    public static String GetPath(String path) {
        return DATA_DIR + File.separator + path;
    }
}
