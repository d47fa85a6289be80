package com.cytania.uio.io;

import java.io.Closeable;
import java.io.IOException;

public class IOutils {

	/**
	 * Closes a stream or random access source, ignoring errors and null.
	 */
	public static void closeStream(Object stream) {
		if (stream instanceof Closeable) {
			try {
				((Closeable) stream).close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
