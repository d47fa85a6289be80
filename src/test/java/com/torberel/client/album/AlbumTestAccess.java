package com.torberel.client.album;

import com.torberel.client.ImageMain;

import java.awt.Component;
import java.awt.Container;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

/** Opens the album tests' program start and dialog helpers to the tests of other packages. */
public final class AlbumTestAccess {

	private AlbumTestAccess() {
	}

	public static ImageMain start() throws Exception {
		AlbumTestSupport.start();
		return AlbumTestSupport.main;
	}

	public static JDialog dialogWith(String text) throws InterruptedException {
		return AlbumTestSupport.dialogWith(text);
	}

	public static Component find(Container root, Predicate<Component> match) {
		return AlbumTestSupport.find(root, match);
	}

	public static AbstractButton button(Container root, String text) {
		return AlbumTestSupport.button(root, text);
	}

	public static void press(Container root, String text) throws Exception {
		AlbumTestSupport.press(root, text);
	}

	public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		AlbumTestSupport.waitFor(condition, seconds);
	}

	public static void closeDialogs() {
		AlbumTestSupport.closeDialogs();
	}
}
