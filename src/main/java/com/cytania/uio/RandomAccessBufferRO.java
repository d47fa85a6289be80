package com.cytania.uio;

import java.io.IOException;

/**
 * Read-only random access to bytes held in memory.
 */
public class RandomAccessBufferRO implements RandomAccessRO {

	private final byte[] buffer;
	private final int start;
	private final int length;
	private int pos;

	public RandomAccessBufferRO(byte[] buffer) {
		this(buffer, 0, buffer.length);
	}

	public RandomAccessBufferRO(byte[] buffer, int start, int length) {
		this.buffer = buffer;
		this.start = start;
		this.length = length;
	}

	public long length() {
		return length;
	}

	public void seek(long pos) throws IOException {
		if (pos < 0)
			throw new IOException("Negative seek offset");
		this.pos = (int) Math.min(pos, length);
	}

	public long getFilePointer() {
		return pos;
	}

	public int read(byte[] b, int off, int len) {
		if (pos >= length)
			return len == 0 ? 0 : -1;
		int n = Math.min(len, length - pos);
		System.arraycopy(buffer, start + pos, b, off, n);
		pos += n;
		return n;
	}

	public int read() {
		return pos < length ? buffer[start + pos++] & 0xFF : -1;
	}

	public void close() {
	}
}
