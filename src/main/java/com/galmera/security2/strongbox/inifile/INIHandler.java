/*
 * Saves one String-to-String map to a single file with Java serialization and loads it back.
 * writeTo replaces the whole file with the given map, and read rebuilds it. read returns null when
 * the file is missing or anything goes wrong. Callers must read, change and write back the whole
 * map, because nothing is merged.
 */
package com.galmera.security2.strongbox.inifile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

public class INIHandler {

	/**
	 * The path is fixed when the handler is built, so each instance always reads and writes the
	 * same file.
	 */
	protected String _fileName = null;

	public INIHandler(String fileName) {
		_fileName = fileName;
	}

	public HashMap<String, String> read() {
		HashMap<String, String> kvs = null;
		ObjectInputStream in = null;
		FileInputStream fileStream = null;
		try {
			fileStream = new FileInputStream(_fileName);
			BufferedInputStream br = new BufferedInputStream(fileStream);
			in = new ObjectInputStream(br) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Only HashMap and String may be resolved. Any other class in the stream
					// throws InvalidClassException, which the general catch below turns into a
					// null result.
					String name = desc.getName();
					if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected serialized class");
					}
					return super.resolveClass(desc);
				}
			};
			// The cast is unchecked, but the class filter above has already limited the stream's
			// contents to HashMap and String objects.
			kvs = (HashMap<String, String>) in.readObject();
			in.close();
		} catch (FileNotFoundException ffe) {
			// a missing file yields null
		} catch (Exception e) {
			e.printStackTrace();
			kvs = null;
		} finally {
			// The stream is closed here as well, because on failure paths the object stream was
			// never closed.
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
				}
			}
		}
		return kvs;
	}
	
	public void writeTo(HashMap<String, String> kvs) throws IOException {
		// Opening the file truncates it at once. If it can't be opened, the IOException goes to
		// the caller and the old contents are not kept.
		FileOutputStream fileStream = new FileOutputStream(_fileName);
		try {
			ObjectOutputStream out = new ObjectOutputStream(fileStream);
			out.writeObject(kvs);
			out.close();
		} finally {
			fileStream.close();
		}
	}

}
