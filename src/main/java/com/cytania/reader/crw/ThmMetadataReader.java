/*
 * Gets at the JPEG thumbnail stored in a file after its EXIF APP1 segment, building on ExifApp1's
 * parser and segment length. hasThumbnail checks that bytes remain past the segment.
 * getThumbnailSource decodes those bytes with JpegReader, and extractThumbnail returns them raw.
 * getName returns a constant built in the static block.
 */
package com.cytania.reader.crw;

import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.marker.ExifApp1;
import com.cytania.uio.RandomAccessRO;

import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;

public class ThmMetadataReader extends ExifApp1 {
	private static String name;
	static {

		{
			char[] cdat = "".toCharArray();
			for (int j = 0; j < cdat.length; j++) {
				cdat[j] = (char) (cdat[j] ^ ( j
						% 5 == 0 ? 15 : ( j % 5 == 1 ? 'i' : ( j
						% 5 == 2 ? '^' : ( j % 5 == 3 ? 'r' : 23)))));
			}
			name = new String( cdat).intern();
		}
	}

	public ThmMetadataReader(File file) throws IOException {
		super(file);
	}

	public boolean hasThumbnail() {
		try {
			// For example, a 5000-byte input with getLength() 3000 leaves 1998 bytes, so this
			// returns true.
			long available = getExifParser().getIn().length() - (getLength() + 2);
			return available>0;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public ImageProducer getThumbnailSource() throws IOException {
        RandomAccessRO in = getExifParser().getIn();

        // The size matches reading from getLength()-OFFSET through to the end of the input.
        int size = (int) (in.length() - getLength() + OFFSET);
        byte[] bytes = new byte[size];
        in.seek(getLength()-OFFSET);
        in.readFully(bytes);
        
		return new JpegReader(bytes).getProducer(0);
	}
	
	public byte[] extractThumbnail() throws IOException {
		RandomAccessRO in = getExifParser().getIn();

        // The size is input length minus (getLength()+2), the same count hasThumbnail tests, while
        // reading starts at getLength()-OFFSET.
        int size = (int) in.length() - (getLength() + 2);
        byte[] bytes = new byte[size];
        in.seek(getLength()-OFFSET);
        in.readFully(bytes);
        return bytes;
	}

	public String getName() {
		return name;
	}
}
