package com.tallarix.rice.fileaccess.stores;

import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the user preference store: a file in the user application folder, loaded when it exists
 * and saved after each change of a value.
 */
public class PreferenceStoreLocator {
	private static Logger cat = LoggerFactory.getLogger(PreferenceStoreLocator.class);

	private PreferenceStore userPreferenceStore;

	public synchronized IPreferenceStore getUserPreferenceStore() {
		// Made once. Synchronized so that all threads share one store.
		if (userPreferenceStore == null) {
			final File file = new File(IOUtils.getUserApplicationFolder(), "userPreferences.properties");
			final PreferenceStore store = new PreferenceStore(file.getPath());
			try {
				// A missing file leaves the store empty. A failed load is logged and the store is
				// used anyway.
				if (file.exists()) {
					store.load();
				}
			} catch (IOException e) {
				cat.error("Unable to load " + file, e);
			}
			// Writes the whole file on every change of a value, on the thread making the change.
			store.addPropertyChangeListener(event -> {
				try {
					// The user application folder may not exist yet.
					file.getParentFile().mkdirs();
					store.save();
				} catch (IOException e) {
					cat.error("Unable to save " + file, e);
				}
			});
			userPreferenceStore = store;
		}
		return userPreferenceStore;
	}
}
