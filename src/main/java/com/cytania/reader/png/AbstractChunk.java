package com.cytania.reader.png;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * A chunk of a PNG-style file (PNG, JNG, MNG): 4-byte length, 4-byte type, data, 4-byte CRC over
 * type and data.
 */
public abstract class AbstractChunk {

	protected int length;
	/** Position of the chunk data in the source. */
	protected long offset;
	protected byte[] data;
	private RandomAccessRO ira;
	private int crcStatus;

	/**
	 * A chunk whose data is already read.
	 */
	public AbstractChunk(int length, byte[] data, long offset) {
		this.length = length;
		this.data = data;
		this.offset = offset;
	}

	/**
	 * A chunk whose data stays in the source until {@link #fillData()}.
	 * 
	 * @param offset position of the chunk data in ira
	 * @param crc_status 0 to skip the CRC check, else the CRC is checked when the data is read
	 */
	public AbstractChunk(int length, RandomAccessRO ira, long offset, int crc_status)
			throws IOException {
		if (length < 0 || offset < 8 || offset + length + 4 > ira.length())
			throw new IOException("Chunk out of file bounds");
		this.length = length;
		this.ira = ira;
		this.offset = offset;
		this.crcStatus = crc_status;
	}

	/** Reads the chunk data from the source, checking the CRC if asked to. */
	public void fillData() throws IOException {
		if (data != null || ira == null)
			return;
		byte[] bytes = new byte[length + 8]; // type, data, CRC
		ira.seek(offset - 4);
		ira.readFully(bytes);
		if (crcStatus != 0) {
			CRC32 crc = new CRC32();
			crc.update(bytes, 0, length + 4);
			long stored = ((bytes[length + 4] & 0xFFL) << 24) | ((bytes[length + 5] & 0xFF) << 16)
					| ((bytes[length + 6] & 0xFF) << 8) | (bytes[length + 7] & 0xFF);
			if (crc.getValue() != stored)
				throw new IOException("CRC error in chunk at " + offset);
		}
		byte[] d = new byte[length];
		System.arraycopy(bytes, 4, d, 0, length);
		data = d;
	}
}
