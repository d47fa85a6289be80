package com.cytania.reader.tiff;

import com.cytania.uio.RandomAccessRO;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry (tag) of an image file directory. The value is read when it is first asked for.
 */
public class IFDEntry {

	static final int BYTE = 1, ASCII = 2, SHORT = 3, LONG = 4, RATIONAL = 5, SBYTE = 6,
			UNDEFINED = 7, SSHORT = 8, SLONG = 9, SRATIONAL = 10, FLOAT = 11, DOUBLE = 12, IFD = 13;

	static final int[] TYPE_SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4 };

	private static final String[] ORIENTATIONS = { "top-left", "top-right", "bottom-right",
			"bottom-left", "left-top", "right-top", "right-bottom", "left-bottom" };

	private static final Map<Integer, String> NAMES = new HashMap<>();
	private static final Map<String, Integer> TAGS = new HashMap<>();

	private static void name(int tag, String name) {
		NAMES.put(tag, name);
		TAGS.put(name, tag);
	}

	static {
		// TIFF 6.0 baseline and extension tags
		name(254, "NewSubfileType");
		name(255, "SubfileType");
		name(256, "ImageWidth");
		name(257, "ImageLength");
		name(258, "BitsPerSample");
		name(259, "Compression");
		name(262, "PhotometricInterpretation");
		name(270, "ImageDescription");
		name(271, "Make");
		name(272, "Model");
		name(273, "StripOffsets");
		name(274, "Orientation");
		name(277, "SamplesPerPixel");
		name(278, "RowsPerStrip");
		name(279, "StripByteCounts");
		name(282, "XResolution");
		name(283, "YResolution");
		name(284, "PlanarConfiguration");
		name(296, "ResolutionUnit");
		name(305, "Software");
		name(306, "DateTime");
		name(315, "Artist");
		name(317, "Predictor");
		name(320, "ColorMap");
		name(322, "TileWidth");
		name(323, "TileLength");
		name(324, "TileOffsets");
		name(325, "TileByteCounts");
		name(330, "SubIFDs");
		name(338, "ExtraSamples");
		name(339, "SampleFormat");
		name(513, "JPEGInterchangeFormat");
		name(514, "JPEGInterchangeFormatLength");
		name(529, "YCbCrCoefficients");
		name(530, "YCbCrSubSampling");
		name(531, "YCbCrPositioning");
		name(532, "ReferenceBlackWhite");
		name(700, "XMP");
		name(33432, "Copyright");
		name(33723, "IPTC");
		name(34377, "Photoshop");
		name(34665, "ExifIFDPointer");
		name(34675, "ICCProfile");
		name(34853, "GPSInfoIFDPointer");
		// EXIF 2.3
		name(33434, "ExposureTime");
		name(33437, "FNumber");
		name(34850, "ExposureProgram");
		name(34855, "ISOSpeedRatings");
		name(36864, "ExifVersion");
		name(36867, "DateTimeOriginal");
		name(36868, "DateTimeDigitized");
		name(37121, "ComponentsConfiguration");
		name(37377, "ShutterSpeedValue");
		name(37378, "ApertureValue");
		name(37380, "ExposureBiasValue");
		name(37381, "MaxApertureValue");
		name(37383, "MeteringMode");
		name(37384, "LightSource");
		name(37385, "Flash");
		name(37386, "FocalLength");
		name(37500, "MakerNote");
		name(37510, "UserComment");
		name(37520, "SubSecTime");
		name(37521, "SubSecTimeOriginal");
		name(37522, "SubSecTimeDigitized");
		name(40960, "FlashpixVersion");
		name(40961, "ColorSpace");
		name(40962, "PixelXDimension");
		name(40963, "PixelYDimension");
		name(40965, "InteroperabilityIFDPointer");
		name(41495, "SensingMethod");
		name(41728, "FileSource");
		name(41729, "SceneType");
		name(41985, "CustomRendered");
		name(41986, "ExposureMode");
		name(41987, "WhiteBalance");
		name(41988, "DigitalZoomRatio");
		name(41989, "FocalLengthIn35mmFilm");
		name(41990, "SceneCaptureType");
		name(42016, "ImageUniqueID");
		name(42033, "BodySerialNumber");
		name(42036, "LensModel");
	}

	/** The name and number of a tag. */
	public static class EntryMeta {
		private final int tag;

		EntryMeta(int tag) {
			this.tag = tag;
		}

		public String getName() {
			String name = NAMES.get(tag);
			return name != null ? name : "Tag" + tag;
		}
	}

	static Integer tagOf(String name) {
		return TAGS.get(name);
	}

	final int tag;
	final int type;
	final int count;
	private final RandomAccessRO in;
	private final long valuePos;
	private final boolean motorola;
	private byte[] raw;

	IFDEntry(RandomAccessRO in, int tag, int type, int count, long valuePos, boolean motorola) {
		this.in = in;
		this.tag = tag;
		this.type = type;
		this.count = count;
		this.valuePos = valuePos;
		this.motorola = motorola;
	}

	public EntryMeta getEntryMeta() {
		return new EntryMeta(tag);
	}

	/** The value bytes in file order. */
	byte[] getRaw() throws IOException {
		if (raw == null) {
			int size = type < TYPE_SIZES.length ? TYPE_SIZES[type] : 1;
			long len = (long) size * count;
			if (len < 0 || valuePos + len > in.length())
				throw new IOException("TIFF entry " + tag + " out of file bounds");
			byte[] bytes = new byte[(int) len];
			in.seek(valuePos);
			in.readFully(bytes);
			raw = bytes;
		}
		return raw;
	}

	private long unsigned(byte[] b, int pos, int size) {
		long v = 0;
		for (int i = 0; i < size; i++) {
			int k = motorola ? i : size - 1 - i;
			v = (v << 8) | (b[pos + k] & 0xFF);
		}
		return v;
	}

	/** The i-th value as a number (a rational as its numerator divided by its denominator). */
	double number(int i) throws IOException {
		byte[] b = getRaw();
		switch (type) {
		case BYTE:
		case UNDEFINED:
			return b[i] & 0xFF;
		case SBYTE:
			return b[i];
		case SHORT:
			return unsigned(b, i * 2, 2);
		case SSHORT:
			return (short) unsigned(b, i * 2, 2);
		case LONG:
		case IFD:
			return unsigned(b, i * 4, 4);
		case SLONG:
			return (int) unsigned(b, i * 4, 4);
		case RATIONAL:
			return (double) unsigned(b, i * 8, 4) / unsigned(b, i * 8 + 4, 4);
		case SRATIONAL:
			return (double) (int) unsigned(b, i * 8, 4) / (int) unsigned(b, i * 8 + 4, 4);
		case FLOAT:
			return Float.intBitsToFloat((int) unsigned(b, i * 4, 4));
		case DOUBLE:
			return Double.longBitsToDouble(unsigned(b, i * 8, 8));
		default:
			throw new IOException("Entry " + tag + " is not a number");
		}
	}

	int[] ints() throws IOException {
		getRaw(); // checks the count against the file before the array is made
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
			values[i] = (int) number(i);
		return values;
	}

	/**
	 * The value: a String for ASCII, a byte[] for BYTE and UNDEFINED, an Integer or int[] for the
	 * integer types, a Double or double[] for the others.
	 */
	public Object getValue() {
		try {
			switch (type) {
			case ASCII:
				String s = new String(getRaw(), "ISO-8859-1");
				int end = s.indexOf('\0');
				return (end >= 0 ? s.substring(0, end) : s).trim();
			case BYTE:
			case SBYTE:
			case UNDEFINED:
				return getRaw();
			case SHORT:
			case SSHORT:
			case LONG:
			case SLONG:
			case IFD:
				int[] ints = ints();
				return count == 1 ? (Object) Integer.valueOf(ints[0]) : ints;
			default:
				getRaw(); // as in ints()
				double[] values = new double[count];
				for (int i = 0; i < count; i++)
					values[i] = number(i);
				return count == 1 ? (Object) Double.valueOf(values[0]) : values;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The value as text: rationals as "n/d", Orientation by its name (such as "right-top"),
	 * several values separated by spaces, and undefined bytes as text if they are printable.
	 */
	public String toString() {
		Object value = getValue();
		if (value == null)
			return "";
		if (value instanceof String)
			return (String) value;
		try {
			if (tag == 274 && count == 1) {
				int o = (int) number(0);
				return o >= 1 && o <= 8 ? ORIENTATIONS[o - 1] : String.valueOf(o);
			}
			if (value instanceof byte[]) {
				byte[] b = (byte[]) value;
				boolean text = b.length > 0;
				for (byte c : b)
					text &= (c >= 32 && c < 127) || c == 0;
				if (text)
					return new String(b, "ISO-8859-1").replace('\0', ' ').trim();
				return b.length + " bytes";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < count; i++) {
				if (i > 0)
					sb.append(' ');
				if (type == RATIONAL || type == SRATIONAL) {
					byte[] b = getRaw();
					long n = unsigned(b, i * 8, 4), d = unsigned(b, i * 8 + 4, 4);
					if (type == SRATIONAL) {
						n = (int) n;
						d = (int) d;
					}
					sb.append(d == 1 ? String.valueOf(n) : n + "/" + d);
				} else if (type == FLOAT || type == DOUBLE) {
					sb.append(number(i));
				} else {
					sb.append((long) number(i));
				}
			}
			return sb.toString();
		} catch (IOException e) {
			return "";
		}
	}
}
