/*
 * Adapts an opencsv CSVReader to the ICsvReader interface, decoding the stream as UTF-8 through a
 * buffered reader; readNext and close delegate directly.
 */
package ru.calnovan.impl;

import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.calnovan.ICsvReader;

public class CsvReader implements ICsvReader {
    private final CSVReader _csvReader;

    public CsvReader(InputStream stream) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        _csvReader = new CSVReader(br);
    }

    @Override
    public String[] readNext() throws IOException {
        // Returns null once the input is exhausted, as opencsv does.
        return _csvReader.readNext();
    }

    @Override
    public void close() throws IOException {
        _csvReader.close();
    }
}
