/*
 * Tests the manual connection finder and its factory. Adding with a node-id that is already there
 * replaces the old connection. Connections are listed and removed by equipment type and node-id.
 * Saving to an XML memento and restoring brings back only the connections whose rememberConnection
 * setting is "true". The settings helper is shared with SlpDiscoveryTest.
 */
package com.tallarix.common.connection.rice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.manualsettings.ManualConnectionFinder;
import com.tallarix.common.connection.rice.manualsettings.ManualConnectionFinderFactory;

import org.eclipse.ui.XMLMemento;
import org.junit.Test;

public class ConnectionsTest {
	/**
	 * Builds a MANUAL connection with the three settings the manual finder is queried and saved
	 * by; package-private so SlpDiscoveryTest can add a manual connection too.
	 */
	static ConnectionSettings settings(String nodeId, String equipmentType, String remember) {
		ConnectionSettings settings = new ConnectionSettings();
		settings.setDiscoveryType("MANUAL");
		settings.setPersistentSetting("node-id", nodeId);
		settings.setPersistentSetting("equipmentType", equipmentType);
		settings.setPersistentSetting("rememberConnection", remember);
		return settings;
	}

	/**
	 * Two adds with node-id n1 leave one entry, and a lookup of n1 gives back the later object
	 * itself.
	 */
	@Test
	public void secondAddWithTheSameNodeIdReplacesTheFirst() {
		ManualConnectionFinder finder = new ManualConnectionFinder();
		finder.addConnectionSettings(settings("n1", "encoder", "false"));
		ConnectionSettings second = settings("n1", "decoder", "false");
		finder.addConnectionSettings(second);

		assertEquals(1, finder.getConnections().size());
		assertSame(second, finder.getConnection("n1"));
	}

	@Test
	public void connectionsAreListedByEquipmentType() {
		ManualConnectionFinder finder = new ManualConnectionFinder();
		finder.addConnectionSettings(settings("n1", "encoder", "false"));
		finder.addConnectionSettings(settings("n2", "decoder", "false"));
		finder.addConnectionSettings(settings("n3", "encoder", "false"));

		// n1 and n3 are encoders, so two; after n2 is removed by its node-id, no decoder is left.
		assertEquals(2, finder.getConnectionsForEquipmentType("encoder").size());
		assertEquals("n2", finder.getConnectionsForEquipmentType("decoder").get(0).getSetting("node-id"));
		finder.removeConnectionSettings("n2");
		assertEquals(0, finder.getConnectionsForEquipmentType("decoder").size());
	}

	@Test
	public void factoryRestoresRememberedConnectionsFromAMemento() {
		ManualConnectionFinder finder = new ManualConnectionFinder();
		finder.addConnectionSettings(settings("kept", "encoder", "true"));
		finder.addConnectionSettings(settings("dropped", "encoder", "false"));
		// The root is made with the finder's own root tag before saveState writes into it.
		XMLMemento memento = XMLMemento.createWriteRoot(ManualConnectionFinder.TAG_MANUAL_CONNECTION_SETTIGNS_FINDER_ROOT);
		finder.saveState(memento);

		// The factory reads back the same memento; only "kept" had rememberConnection "true", so
		// only it returns, still with its equipmentType and MANUAL discovery type.
		ManualConnectionFinder restored = (ManualConnectionFinder) new ManualConnectionFinderFactory().createElement(memento);
		assertEquals("encoder", restored.getConnection("kept").getSetting("equipmentType"));
		assertEquals("MANUAL", restored.getConnection("kept").getDiscoveryType());
		assertNull(restored.getConnection("dropped"));
	}
}
