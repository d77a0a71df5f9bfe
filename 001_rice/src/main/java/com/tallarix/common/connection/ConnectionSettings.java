package com.tallarix.common.connection;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one connection to a piece of equipment: how it was discovered and its named
 * settings, such as "node-id", "equipmentType" or "rememberConnection".
 */
public class ConnectionSettings {
	private String discoveryType;
	/**
	 * Names keep the order in which they were first set. Setting a name again replaces its value
	 * without moving it.
	 */
	private final Map<String, String> persistentSettings = new LinkedHashMap<String, String>();

	public String getDiscoveryType() {
		return discoveryType;
	}

	public void setDiscoveryType(String discoveryType) {
		this.discoveryType = discoveryType;
	}

	public void setPersistentSetting(String name, String value) {
		persistentSettings.put(name, value);
	}

	public String getPersistentSetting(String name) {
		return persistentSettings.get(name);
	}

	public Collection<String> getPersistentSettingNames() {
		// A live view of the names, not a copy.
		return persistentSettings.keySet();
	}

	/**
	 * @return The value of the named setting, or null when it is not set.
	 */
	public String getSetting(String name) {
		return getPersistentSetting(name);
	}
}
