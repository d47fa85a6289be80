package com.cytania.uio;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;

/**
 * Read-only random access to a file or a block of bytes.
 */
public interface RandomAccessRO extends Closeable {

	long length() throws IOException;

	void seek(long pos) throws IOException;

	long getFilePointer() throws IOException;

	/**
	 * Reads up to len bytes at the current position.
	 * 
	 * @return the number of bytes read, or -1 at the end
	 */
	int read(byte[] b, int off, int len) throws IOException;

	default int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
	}

	default void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	default void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = read(b, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}
}
