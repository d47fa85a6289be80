package com.torberel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MonthNamesTest {

	@Test
	void splitIsTheInverseOfTheServiceCodeJoin() {
		assertEquals(Arrays.asList("A1", "B2", "C3"), MonthNames.split("A1--B2--C3", "--"));
		assertEquals(Arrays.asList("A1"), MonthNames.split("A1", "--"));
		assertEquals(0, MonthNames.split("", "--").size());
		// an empty piece between two separators is kept
		assertEquals(Arrays.asList("A1", "", "C3"), MonthNames.split("A1----C3", "--"));
	}

	@Test
	void roundKeepsTheGivenDecimalPlaces() {
		assertEquals(1.235, MonthNames.round(1.23456, 3), 1e-12);
		assertEquals(57.0, MonthNames.round(56.5, 0), 1e-12);
		assertEquals(25, (int) MonthNames.percentOf(25.0, 0));
	}

	@Test
	void monthAndDayIndexesAreTheirNumbers() {
		// the proof order writes a month's position in getMonths() as its number
		assertEquals(5, Arrays.asList(MonthNames.getMonths()).indexOf("May"));
		assertEquals("December", MonthNames.getMonthName(12));
		assertEquals("31", MonthNames.getDays()[31]);
	}
}
