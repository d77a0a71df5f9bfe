/*
 * Tests the shared SLP preference handler: how it saves the network interface choice to the user
 * preference file and reads it back, its auto-detection flags, and the string ids that
 * NetworkInterfaceInfoFactory makes and parses. Every test uses the same singleton and the same
 * stored file, so each one first writes the state it depends on.
 */
package com.tallarix.common.connection.rice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.slp.NetworkInterfaceInfo;
import com.tallarix.rice.fileaccess.stores.PreferenceStoreLocatorFactory;
import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

public class SlpPreferencesTest {
	/**
	 * A singleton, so stored state carries over from one test to the next.
	 */
	private final SlpPreferenceStoreHandler handler = SlpPreferenceStoreHandler.getInstance();

	@Test
	public void chosenInterfacesAreReadBackFromTheStoredFile() throws Exception {
		NetworkInterfaceInfo first = new NetworkInterfaceInfo(new byte[] {0x0A, (byte) 0xFF, 0, 1, 2, 3}, "eth0");
		NetworkInterfaceInfo second = new NetworkInterfaceInfo(null, "wlan0");
		// With the first flag true, the second false and a list given, the test expects the
		// interface flag and the auto-detect flag to be stored as true and not all NICs to be
		// required.
		handler.writePreferenceToStorage(true, false, new ArrayList<NetworkInterfaceInfo>(Arrays.asList(first, second)));

		// A second store on the same file shows what reached the disk, not the handler's in-memory
		// copy.
		PreferenceStore fresh = new PreferenceStore(new File(IOUtils.getUserApplicationFolder(), "userPreferences.properties").getPath());
		fresh.load();
		assertTrue(fresh.getBoolean("SLPNetworkInterfaceSet"));
		assertTrue(fresh.getBoolean("SlpAutoDetectSet"));
		// Entries are joined by "[,]" and name and address by "(+):(+)". Each address byte becomes
		// two upper-case hex digits joined by dashes, and a null address is written as
		// Null_hardware_address.
		assertEquals("eth0(+):(+)0A-FF-00-01-02-03[,]wlan0(+):(+)Null_hardware_address", fresh.getString("SLPNetworkInterfaces"));
		List<NetworkInterfaceInfo> chosen = handler.getChosenNICsFromStorage();
		assertEquals(2, chosen.size());
		// The read-back list keeps the stored order.
		assertTrue(NetworkInterfaceInfo.isRepresentTheSameNetworkInterface(first, chosen.get(0)));
		assertTrue(NetworkInterfaceInfo.isRepresentTheSameNetworkInterface(second, chosen.get(1)));
		assertFalse(handler.isAllNicsRequiredForSlp());

		// With the second flag true and no list, the interface flag is stored as false and the
		// chosen list reads back empty.
		handler.writePreferenceToStorage(true, true, null);
		// Reloading picks up the save that was just made.
		fresh.load();
		assertFalse(fresh.getBoolean("SLPNetworkInterfaceSet"));
		assertTrue(handler.getChosenNICsFromStorage().isEmpty());
	}

	@Test
	public void initAutoDetectionFalseIsStoredAsSet() {
		// Setting auto-detection marks both the current value and the default as set, and both
		// read back as false.
		handler.initAutoDetection(false);
		assertTrue(handler.hasAutoDetect());
		assertFalse(handler.isAutoDetectEnabled());
		assertTrue(handler.hasDefaultAutoDetect());
		assertFalse(handler.getAutoDetectDefault());
	}

	@Test
	public void aBadStoredEntryGivesAnEmptyList() {
		handler.writePreferenceToStorage(true, false, new ArrayList<NetworkInterfaceInfo>(
				Arrays.asList(new NetworkInterfaceInfo(null, "eth0"))));
		// Overwrites the stored string directly, without the handler, with an address such as ZZ
		// that is not hex.
		PreferenceStoreLocatorFactory.getLocator().getUserPreferenceStore().setValue("SLPNetworkInterfaces",
				"eth0(+):(+)0A-FF[,]eth1(+):(+)ZZ");
		// A bad stored entry gives an empty list, not an exception.
		assertTrue(handler.getChosenNICsFromStorage().isEmpty());
	}

	@Test
	public void interfaceIdsRoundTripAndBadIdsAreRejected() {
		// Bytes with the high bit set, such as 0x80 and 0xFE, check that signed bytes survive the
		// round trip.
		byte[] address = {(byte) 0x80, 5, 0x7F, (byte) 0xFE};
		NetworkInterfaceInfo back = NetworkInterfaceInfoFactory.getNetworkInterfaceIDBasedOnUniqueString(
				NetworkInterfaceInfoFactory.getUniqueStringId(new NetworkInterfaceInfo(address, "eth0")));
		assertEquals("eth0", back.getDisplayName());
		assertArrayEquals(address, back.getHardwareAddress());
		// A null hardware address comes back as null.
		assertNull(NetworkInterfaceInfoFactory.getNetworkInterfaceIDBasedOnUniqueString(
				NetworkInterfaceInfoFactory.getUniqueStringId(new NetworkInterfaceInfo(null, "lo"))).getHardwareAddress());

		// One string has no separator and the other has three parts; both must be rejected.
		for (String bad : new String[] {"eth0", "eth0(+):(+)a(+):(+)0A"}) {
			try {
				NetworkInterfaceInfoFactory.getNetworkInterfaceIDBasedOnUniqueString(bad);
				// This AssertionError is not caught by the IllegalArgumentException handler, so
				// accepting a bad id fails the test.
				throw new AssertionError(bad + " was accepted");
			} catch (IllegalArgumentException expected) {
				// rejected
			}
		}
	}
}
