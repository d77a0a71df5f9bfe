package com.tallarix.rice.fileaccess.stores;

/**
 * Gives the one shared {@link PreferenceStoreLocator}.
 */
public class PreferenceStoreLocatorFactory {
	/**
	 * One locator, so the user store is loaded once per process.
	 */
	private static final PreferenceStoreLocator locator = new PreferenceStoreLocator();

	public static PreferenceStoreLocator getLocator() {
		return locator;
	}
}
