package com.torberel.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Small shared helpers: month, day and state names for the order forms, string split and number
 * rounding, screen size and splash image, and the internet checks made before server calls.
 */
public class MonthNames {

	/** The host whose answer counts as "connected to the Internet". */
	public static final String CHECK_URL = "http://www.photo-service.example/";

	private static final int TIMEOUT = 10000;

	private static final String[] MONTHS = {"Month", "January", "February", "March", "April", "May",
		"June", "July", "August", "September", "October", "November", "December"};

	private static final String[] STATES = {"AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC",
		"FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN",
		"MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA",
		"RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY"};

	// ---------------------------------------------------------------- names

	/** "Month" then January..December, so a month's index is its number. */
	public static String[] getMonths() {
		return MONTHS.clone();
	}

	/** The name of month 1..12, e.g. 1 gives "January". */
	public static String getMonthName(int month) {
		return MONTHS[month];
	}

	/** January..December. */
	public static String[] getNames() {
		String[] out = new String[12];
		System.arraycopy(MONTHS, 1, out, 0, 12);
		return out;
	}

	/** "Day" then "1".."31", so a day's index is its number. */
	public static String[] getDays() {
		String[] out = new String[32];
		out[0] = "Day";
		for (int i = 1; i < out.length; i++) out[i] = String.valueOf(i);
		return out;
	}

	/** The two-letter codes of the US states and DC. */
	public static String[] getStates() {
		return STATES.clone();
	}

	public static String[] getStateNames() {
		return getStates();
	}

	/** Compares strings without regard to case. */
	public static class CompareStrings implements Comparator {
		public int compare(Object a, Object b) {
			return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
		}
	}

	// ---------------------------------------------------------------- strings and numbers

	/**
	 * Splits at each separator: "a--b" gives [a, b], "" gives an empty list, and an empty piece
	 * between two separators is kept as "".
	 */
	public static ArrayList split(String text, String separator) {
		ArrayList out = new ArrayList();
		if (text == null || text.length() == 0) return out;
		int start = 0;
		int at;
		while ((at = text.indexOf(separator, start)) >= 0) {
			out.add(text.substring(start, at));
			start = at + separator.length();
		}
		out.add(text.substring(start));
		return out;
	}

	/** Rounds to the given number of decimal places, e.g. round(1.23456, 3) gives 1.235. */
	public static double round(double value, double places) {
		double factor = Math.pow(10, places);
		return Math.round(value * factor) / factor;
	}

	/** A percentage rounded to the given number of decimal places. */
	public static double percentOf(double percent, double places) {
		return round(percent, places);
	}

	// ---------------------------------------------------------------- screen

	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/** The current lab's splash image (lab_splash_screen.gif in the lab catalog folder), or null. */
	public static Image getSplashImage() {
		File dir = SystemPreferences.getLabCatalogDir();
		File file = dir == null ? null : new File(dir, "lab_splash_screen.gif");
		if (file == null || !file.isFile()) return null;
		return new ImageIcon(file.getPath()).getImage();
	}

	public static void closeDialog(Window dialog) {
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	// ---------------------------------------------------------------- connectivity

	/** True when the server at the URL answers an HTTP request at all. */
	public static boolean isReachable(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod("HEAD");
			con.getResponseCode();
			con.disconnect();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean canConnect(String url) { return isReachable(url); }

	public static boolean isConnected() { return isReachable(CHECK_URL); }
	public static boolean isInternetAvailable() { return isConnected(); }
	public static boolean isInternetReachable() { return isConnected(); }
	public static boolean hasInternetConnection() { return isConnected(); }
	public static boolean isOnline() { return isConnected(); }

	/** Checks the connection and, when there is none, tells the user over the given parent. */
	public static boolean isConnected(Component parent) {
		if (isConnected()) return true;
		JOptionPane.showMessageDialog(parent,
			"<html>Please make sure you are connected to the Internet and try again.",
			"No Internet Connection", JOptionPane.WARNING_MESSAGE);
		return false;
	}

	public static boolean ensureConnected(Component parent) { return isConnected(parent); }
	public static boolean isNetworkAvailable(Component parent) { return isConnected(parent); }

	// ---------------------------------------------------------------- errors

	/** Records an error that the user is not shown. */
	public static void reportError(String message) {
		System.err.println("ERROR: " + message);
	}

	public static void logError(String message) { reportError(message); }
}
