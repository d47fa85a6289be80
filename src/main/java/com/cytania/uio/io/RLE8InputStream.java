package com.cytania.uio.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes BMP RLE8 data: one value (palette index) per pixel.
 */
public class RLE8InputStream extends RLEInputStream {

	private int runLeft; // values left in the current run
	private int runValue;
	private boolean absolute;
	private boolean padding; // an odd absolute run is padded to a 16-bit boundary

	public RLE8InputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		while (runLeft == 0) {
			if (padding) {
				readByte();
				padding = false;
			}
			int count = readByte();
			int second = readByte();
			if (count > 0) {
				runLeft = count;
				runValue = second;
				absolute = false;
			} else if (second < 3) {
				escape(second);
			} else {
				runLeft = second;
				absolute = true;
				padding = (second & 1) != 0;
			}
		}
		runLeft--;
		return absolute ? readByte() : runValue;
	}
}
