package com.cytania.reader.iptc;

/**
 * What the IPTC IIM standard says about a dataset: whether it may occur more than once.
 */
public class IPTCEntryMeta {

	// repeatable datasets of the envelope (1) and application (2) records
	private static final int[] REPEATABLE_1 = { 5, 30, 100 };
	private static final int[] REPEATABLE_2 = { 3, 4, 12, 20, 25, 26, 27, 32, 35, 42, 80, 85, 118,
			122, 130, 131, 135, 150, 200, 201, 202 };

	public final boolean repeatable;

	IPTCEntryMeta(boolean repeatable) {
		this.repeatable = repeatable;
	}

	static IPTCEntryMeta get(int record, int dataset) {
		int[] list = record == 1 ? REPEATABLE_1 : record == 2 ? REPEATABLE_2 : null;
		if (list == null) // other records: the standard allows repeats
			return new IPTCEntryMeta(true);
		for (int d : list)
			if (d == dataset)
				return new IPTCEntryMeta(true);
		return new IPTCEntryMeta(false);
	}
}
