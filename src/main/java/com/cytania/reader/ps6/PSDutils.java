package com.cytania.reader.ps6;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses and selects Photoshop image resource blocks.
 */
public class PSDutils {

	/**
	 * Parses a sequence of image resource blocks; parsing stops at the first malformed block.
	 */
	public static ImageResourceBlock[] parseIRBs(byte[] data) {
		List<ImageResourceBlock> list = new ArrayList<>();
		int pos = 0;
		while (pos + 12 <= data.length && data[pos] == '8' && data[pos + 1] == 'B'
				&& data[pos + 2] == 'I' && data[pos + 3] == 'M') {
			int id = ((data[pos + 4] & 0xFF) << 8) | (data[pos + 5] & 0xFF);
			pos += 6;
			// Pascal string, padded to an even size (length byte included)
			pos += ((data[pos] & 0xFF) + 2) & ~1;
			if (pos + 4 > data.length)
				break;
			int size = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
					| ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			pos += 4;
			if (size < 0 || pos + size > data.length)
				break;
			byte[] value = new byte[size];
			System.arraycopy(data, pos, value, 0, size);
			list.add(new ImageResourceBlock(id, value));
			pos += (size + 1) & ~1;
		}
		return list.toArray(new ImageResourceBlock[0]);
	}

	/** The blocks whose id is one of ids, in their order. */
	public static ImageResourceBlock[] getIRBs(ImageResourceBlock[] blocks, int[] ids) {
		List<ImageResourceBlock> list = new ArrayList<>();
		if (blocks != null)
			for (ImageResourceBlock block : blocks)
				for (int id : ids)
					if (block.id == id)
						list.add(block);
		return list.toArray(new ImageResourceBlock[0]);
	}

	public static ImageResourceBlock[] getIRBs(PsdMetadataReader reader, int[] ids) {
		return getIRBs(reader.getIRBs(), ids);
	}
}
