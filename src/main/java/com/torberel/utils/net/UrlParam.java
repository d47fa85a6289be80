/*
 * A name and value pair that UrlConnector encodes as one name=value entry.
 */
package com.torberel.utils.net;

public interface UrlParam
{
	public Object getValue();
	public String getName();
}
