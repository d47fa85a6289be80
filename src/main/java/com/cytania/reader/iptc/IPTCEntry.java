package com.cytania.reader.iptc;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One IPTC IIM dataset: record number, dataset number and value bytes.
 */
public class IPTCEntry {

	final int record;
	final int dataset;
	/** Position of the value in the data it was parsed from; -1 if unknown. */
	final long offset;
	private byte[] value;
	private RandomAccessRO source;
	private long length;

	/** A numeric dataset, stored as a 2-byte big-endian value (4 bytes above 0xFFFF). */
	public IPTCEntry(int record, int dataset, long n) {
		this(record, dataset, n > 0xFFFF || n < 0
				? new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n }
				: new byte[] { (byte) (n >> 8), (byte) n });
	}

	public IPTCEntry(int record, int dataset, byte[] bytes) {
		this(record, dataset, -1, bytes);
	}

	/** A dataset whose value is read from the source when it is written. */
	public IPTCEntry(int record, int dataset, RandomAccessRO source, long offset, long dataLength) {
		this.record = record;
		this.dataset = dataset;
		this.source = source;
		this.offset = offset;
		this.length = dataLength;
	}

	public IPTCEntry(int record, int dataset, int offset, byte[] value) {
		this.record = record;
		this.dataset = dataset;
		this.offset = offset;
		this.value = value;
		this.length = value.length;
	}

	public IPTCEntryMeta getEntryMeta() {
		return IPTCEntryMeta.get(record, dataset);
	}

	/** The value bytes. */
	public byte[] getValue() throws IOException {
		if (value == null) {
			byte[] bytes = new byte[(int) length];
			source.seek(offset);
			source.readFully(bytes);
			value = bytes;
		}
		return value;
	}

	/**
	 * Writes the dataset: tag marker 0x1C, record, dataset, length and value. Values of 32768
	 * bytes and more get an extended length of four bytes.
	 */
	public void writeEntry(OutputStream os) throws IOException {
		byte[] v = getValue();
		os.write(0x1C);
		os.write(record);
		os.write(dataset);
		if (v.length < 0x8000) {
			os.write(v.length >> 8);
			os.write(v.length);
		} else {
			os.write(0x80);
			os.write(4);
			os.write(v.length >>> 24);
			os.write(v.length >> 16);
			os.write(v.length >> 8);
			os.write(v.length);
		}
		os.write(v);
	}
}
