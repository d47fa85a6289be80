/*
 * Raised when catalog template files cannot be made available on disk.
 */
package com.torberel.core.metadata;

import com.torberel.core.DesignException;

public class MetadataException extends DesignException {

	public MetadataException(String message) {
		super(message);
	}

}
