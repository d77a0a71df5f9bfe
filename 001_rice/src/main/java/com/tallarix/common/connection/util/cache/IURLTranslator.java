package com.tallarix.common.connection.util.cache;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns a URL of a custom scheme, such as "img:/", into a URL that can be opened.
 */
public interface IURLTranslator {
	/**
	 * @param url The whole URL, prefix included.
	 * @return The translated URL, or null when nothing stands behind it.
	 */
	public URL translateURL(String url) throws MalformedURLException;
}
