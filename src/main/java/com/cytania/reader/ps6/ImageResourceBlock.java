package com.cytania.reader.ps6;

/**
 * A Photoshop image resource block ("8BIM"): an id and data. Id 1039 holds an ICC profile.
 */
public class ImageResourceBlock {

	final int id;
	private final byte[] data;

	ImageResourceBlock(int id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
