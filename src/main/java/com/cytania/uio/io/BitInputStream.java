package com.cytania.uio.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values of 1 to 8 bits, most significant bits first.
 */
public class BitInputStream extends FilterInputStream {

	private int bitsToRead = 8;
	private int current;
	private int bitsLeft;

	public BitInputStream(InputStream in) {
		super(in);
	}

	public void setBitsToRead(int bits) {
		if (bits < 1 || bits > 8)
			throw new IllegalArgumentException("bits: " + bits);
		bitsToRead = bits;
	}

	/**
	 * @return the next value of the set bit count, or -1 at the end of the stream
	 */
	public int read() throws IOException {
		if (bitsLeft == 0) {
			if (bitsToRead == 8)
				return in.read();
			current = in.read();
			if (current < 0)
				return -1;
			bitsLeft = 8;
		}
		if (bitsLeft < bitsToRead) {
			int next = in.read();
			if (next < 0)
				return -1;
			current = (current << 8) | next;
			bitsLeft += 8;
		}
		bitsLeft -= bitsToRead;
		return (current >> bitsLeft) & ((1 << bitsToRead) - 1);
	}

	/** Drops the bits left of the current byte. */
	public void alignToByte() {
		bitsLeft = 0;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			int v = read();
			if (v < 0)
				return i == 0 ? -1 : i;
			b[off + i] = (byte) v;
		}
		return len;
	}
}
