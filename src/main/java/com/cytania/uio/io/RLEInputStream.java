package com.cytania.uio.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes run-length encoded bitmap data (BMP RLE8 / RLE4). {@link #read()} gives the decoded
 * values; the escape codes end a line, end the bitmap or move the position, and are reported by
 * the exceptions below.
 */
public abstract class RLEInputStream extends InputStream {

	/** Escape 0: end of line. */
	public static class EndOfLineException extends IOException {
		public EndOfLineException() {
			super("end of line");
		}
	}

	/** Escape 1: end of bitmap. */
	public static class EndOfBitmapException extends IOException {
		public EndOfBitmapException() {
			super("end of bitmap");
		}
	}

	/**
	 * Escape 2: delta. The message is the hexadecimal value of (dx << 8 | dy).
	 */
	public static class DeltaRecordException extends IOException {
		public DeltaRecordException(int dx, int dy) {
			super(Integer.toHexString((dx & 0xFF) << 8 | (dy & 0xFF)));
		}
	}

	protected final InputStream in;

	protected RLEInputStream(InputStream in) {
		this.in = in;
	}

	/** Reads one byte of the encoded data; throws EOFException at its end. */
	protected int readByte() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new java.io.EOFException();
		return b;
	}

	/** Handles an escape byte pair whose second byte is code (0, 1 or 2). */
	protected void escape(int code) throws IOException {
		switch (code) {
		case 0:
			throw new EndOfLineException();
		case 1:
			throw new EndOfBitmapException();
		default:
			int dx = readByte();
			int dy = readByte();
			throw new DeltaRecordException(dx, dy);
		}
	}

	public void close() throws IOException {
		in.close();
	}
}
