package com.cytania.reader.tiff;

/**
 * Turns rows of stored samples into pixels or single channels.
 */
public interface PixelConverter {

	/**
	 * Converts len pixels of src, starting at offset, into ARGB values.
	 */
	int[] convert(int[] out, int offset, byte[] src, int len);

	/**
	 * Converts len pixels of src, starting at offset, into 8-bit samples.
	 */
	byte[] convert(byte[] out, int offset, byte[] src, int len);

	/**
	 * Extracts one channel of len pixels as 8-bit samples.
	 */
	byte[] getChannel(byte[] out, int offset, byte[] src, int len, int channel);

	/**
	 * Extracts one channel of len pixels as 16-bit samples.
	 */
	short[] getChannel(short[] out, int offset, byte[] src, int len, int channel);
}
