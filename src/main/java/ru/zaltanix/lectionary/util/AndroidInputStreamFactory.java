/*
 * Serves CSV sources from the app's raw resources by turning a file path into a resource name.
 */
package ru.zaltanix.lectionary.util;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import ru.calnovan.IInputStreamFactory;

public class AndroidInputStreamFactory implements IInputStreamFactory {

	final Context _context;

	public AndroidInputStreamFactory(Context context) {
		_context = context;
	}

	@Override
	public InputStream openStream(File fileName) {
		// For example, tables/tr_ru.csv becomes tables_tr_ru: the extension is dropped, the text
		// lowercased, and slashes and hyphens turned into underscores.
		String resId = removeExtension(fileName.getPath()).toLowerCase().replaceAll("[/-]", "_");
		int id = _context.getResources().getIdentifier(resId, "raw", _context.getPackageName());
		return _context.getResources().openRawResource(id);
	}

	private String removeExtension(String path) {
		return path.substring(0, path.lastIndexOf('.'));
	}
}
