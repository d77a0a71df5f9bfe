/*
 * Keeps one SlpConnectionFinder per service type, so every caller asking for a type shares that
 * finder and its cached discovery result.
 */
package com.tallarix.common.connection.slp;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives one {@link SlpConnectionFinder} per service type.
 */
public class SlpConnectionFinderFactory {
	private static final Map<String, SlpConnectionFinder> finders = new HashMap<String, SlpConnectionFinder>();

	/**
	 * Synchronized so that two first calls for one type cannot create two finders in the map.
	 */
	public static synchronized SlpConnectionFinder getConnectionFinder(String serviceType) {
		SlpConnectionFinder finder = finders.get(serviceType);
		if (finder == null) {
			finder = new SlpConnectionFinder(serviceType);
			finders.put(serviceType, finder);
		}
		return finder;
	}
}
