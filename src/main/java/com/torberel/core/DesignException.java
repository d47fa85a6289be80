package com.torberel.core;

/**
 * Thrown when a design tool (the proofing designer, folio generator or order exporter) cannot be
 * set up or run.
 */
public class DesignException extends Exception {

	public DesignException(String message) {
		super(message);
	}

}
