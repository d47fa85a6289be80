package com.cytania.uio.io;

import java.io.IOException;

/**
 * Decodes BMP RLE4 data. {@link #read()} gives the pixels packed as in an uncompressed 4-bit row:
 * two pixels a byte, the first in the high nibble. A line of odd width ends with a half-filled
 * byte.
 */
public class RLE4InputStream extends RLEInputStream {

	private final BitInputStream bits;
	private int runLeft; // pixels left in the current run
	private int runValue; // the two alternating nibbles of an encoded run
	private int runPos;
	private boolean absolute;
	private int padBytes;
	private IOException pending; // an escape met after the first nibble of a byte

	public RLE4InputStream(BitInputStream in) {
		super(in);
		this.bits = in;
	}

	protected int readByte() throws IOException {
		bits.setBitsToRead(8);
		return super.readByte();
	}

	private int readNibble() throws IOException {
		while (runLeft == 0) {
			bits.alignToByte();
			for (; padBytes > 0; padBytes--)
				readByte();
			int count = readByte();
			int second = readByte();
			if (count > 0) {
				runLeft = count;
				runValue = second;
				runPos = 0;
				absolute = false;
			} else if (second < 3) {
				escape(second);
			} else {
				runLeft = second;
				absolute = true;
				// the nibbles take (n + 1) / 2 bytes, padded to a 16-bit boundary
				padBytes = ((second + 1) / 2) & 1;
			}
		}
		runLeft--;
		if (absolute) {
			bits.setBitsToRead(4);
			int v = bits.read();
			if (v < 0)
				throw new java.io.EOFException();
			return v;
		}
		return (runPos++ & 1) == 0 ? runValue >> 4 : runValue & 0x0F;
	}

	public int read() throws IOException {
		if (pending != null) {
			IOException e = pending;
			pending = null;
			throw e;
		}
		int high = readNibble();
		int low = 0;
		try {
			low = readNibble();
		} catch (EndOfLineException | EndOfBitmapException | DeltaRecordException e) {
			pending = e;
		}
		return high << 4 | low;
	}
}
