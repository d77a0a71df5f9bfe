package com.tallarix.common.connection.rice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionManager;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IConnectionFinder;
import com.tallarix.common.connection.rice.manualsettings.ManualConnectionFinder;
import com.tallarix.common.connection.slp.NetworkInterfaceInfo;
import com.tallarix.common.connection.slp.SlpConnectionFinder;
import com.tallarix.common.connection.slp.SlpConnectionFinderFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Discovery through the real SLP finder, against the stand-in device of stubs/ on 127.0.0.1.
 */
public class SlpDiscoveryTest {
	private static final String TYPE = "service:broadcast-equipment";
	private static Process device;

	@BeforeClass
	public static void startDevice() throws Exception {
		// Runs the source file with the JDK's own java launcher; the last three arguments are the
		// URLs it offers, and only the first two start with TYPE.
		device = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"../stubs/SlpDevice.java", "0", TYPE + ":encoder://127.0.0.1:5000", TYPE + ":decoder://127.0.0.1:5001/path",
				"service:other://127.0.0.1:6000").redirectErrorStream(true).start();
		// Blocks until the process prints its first line, which carries the port it uses.
		String line = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
		System.setProperty(SlpConnectionFinder.ADDRESS_PROPERTY, "127.0.0.1");
		System.setProperty(SlpConnectionFinder.PORT_PROPERTY, line.replaceAll("^.*?127\\.0\\.0\\.1:(\\d+).*$", "$1"));
	}

	@AfterClass
	public static void stopDevice() {
		device.destroy();
	}

	@After
	public void allNics() {
		// The NIC choice is static and shared by every SLP finder, so resetting it keeps the tests
		// independent.
		SlpConnectionFinder.setListOfChosenNICs(true, null);
	}

	private static List<String> nodeIds(List<ConnectionSettings> connections) {
		List<String> ids = new ArrayList<String>();
		for (ConnectionSettings settings : connections) {
			ids.add(settings.getSetting("node-id"));
		}
		// Sorted so the assertions depend neither on the order of replies nor on the order in
		// which the joined finder lists its parts.
		ids.sort(null);
		return ids;
	}

	@Test
	public void findsBothDevicesAndFiltersByEquipmentType() {
		// The factory gives this same finder to every test, so forceRefresh true is needed to
		// discover again under the current NIC choice.
		SlpConnectionFinder finder = SlpConnectionFinderFactory.getConnectionFinder(TYPE);
		List<ConnectionSettings> found = finder.getConnections(true);

		// node-id is the URL part after :// up to the first slash, so the decoder's /path is
		// dropped; the service:other URL is not expected.
		assertEquals(Arrays.asList("127.0.0.1:5000", "127.0.0.1:5001"), nodeIds(found));
		assertEquals("SLP", found.get(0).getDiscoveryType());
		// equipmentType is the text between "TYPE:" and "://", here decoder.
		assertEquals(Arrays.asList("127.0.0.1:5001"), nodeIds(finder.getConnectionsForEquipmentType("decoder")));
		assertEquals(TYPE + ":decoder://127.0.0.1:5001/path", finder.getConnection("127.0.0.1:5001").getSetting("url"));
	}

	@Test
	public void aChosenInterfaceThatDoesNotExistFindsNothing() {
		// No live interface has this name and address, so no socket is opened, nothing is sent,
		// and the discovery is empty.
		SlpConnectionFinder.setListOfChosenNICs(false, Arrays.asList(
				new NetworkInterfaceInfo(new byte[] {2, 0, 0, 0, 0, 1}, "no-such-interface")));
		assertTrue(SlpConnectionFinderFactory.getConnectionFinder(TYPE).getConnections(true).isEmpty());
	}

	@Test
	public void aChosenInterfaceSendsFromItsOwnAddress() throws Exception {
		NetworkInterface nic = null;
		for (NetworkInterface candidate : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(candidate.getInetAddresses())) {
				// The finder binds one socket to the first IPv4 address of each chosen interface
				// that is up, so such an interface is needed; without one the test is skipped.
				if (nic == null && candidate.isUp() && !candidate.isLoopback() && address instanceof Inet4Address) {
					nic = candidate;
				}
			}
		}
		Assume.assumeNotNull(nic);
		SlpConnectionFinder.setListOfChosenNICs(false, Arrays.asList(new NetworkInterfaceInfo(nic)));
		// The unicast request leaves from that interface's address and still gets both URLs.
		assertEquals(2, SlpConnectionFinderFactory.getConnectionFinder(TYPE).getConnections(true).size());
	}

	@Test
	public void totalListsManualAndDiscoveredConnections() {
		ManualConnectionFinder manual = new ManualConnectionFinder();
		manual.addConnectionSettings(ConnectionsTest.settings("manual-1", "encoder", "false"));
		// ConnectionManager is a process-wide singleton, so this setup stays for later tests; a
		// second add of the same SLP finder is ignored.
		ConnectionManager.getDefault().setManualConnectionFinder(manual);
		ConnectionManager.getDefault().addAutomaticConnections(SlpConnectionFinderFactory.getConnectionFinder(TYPE));
		IConnectionFinder total = ConnectionManager.getDefault().getTotalConnectionFinder();

		// The total finder lists the manual connection, then the discovered ones, and forceRefresh
		// true reaches both.
		assertEquals(Arrays.asList("127.0.0.1:5000", "127.0.0.1:5001", "manual-1"), nodeIds(total.getConnections(true)));
		assertNotNull(total.getConnection("manual-1"));
		assertNotNull(total.getConnection("127.0.0.1:5000"));
		// The manual encoder plus the discovered encoder at port 5000.
		assertEquals(2, total.getConnectionsForEquipmentType("encoder").size());
		// The automatic finder leaves out the manual one; with no refresh, it reuses the last
		// discovery.
		assertEquals(2, ConnectionManager.getDefault().getAutomaticConnections().getConnections().size());
	}
}
