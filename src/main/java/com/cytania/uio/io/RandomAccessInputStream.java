package com.cytania.uio.io;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over a {@link RandomAccessRO}, starting at an offset. The stream keeps its own
 * position, so other readers of the source don't disturb it. Closing it leaves the source open.
 */
public class RandomAccessInputStream extends InputStream {

	private final RandomAccessRO ro;
	private long pos;

	public RandomAccessInputStream(RandomAccessRO ro, int offset) {
		this.ro = ro;
		this.pos = offset;
	}

	public int read() throws IOException {
		ro.seek(pos);
		int b = ro.read();
		if (b >= 0)
			pos++;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		ro.seek(pos);
		int n = ro.read(b, off, len);
		if (n > 0)
			pos += n;
		return n;
	}
}
