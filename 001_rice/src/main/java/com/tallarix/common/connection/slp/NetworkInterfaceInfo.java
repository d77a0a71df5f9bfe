package com.tallarix.common.connection.slp;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;

/**
 * A network interface known by its display name and hardware address, with a cache of what the
 * live interface of that name and address shows: whether it is found, whether it is up, and its IP
 * addresses.
 */
public class NetworkInterfaceInfo implements Comparable<NetworkInterfaceInfo> {
	private final byte[] hardwareAddress;
	private final String displayName;
	private NetworkInterface networkInterface;
	private boolean up;
	/**
	 * Empty rather than null, so getIPAddresses never gives null, even before any lookup.
	 */
	private InetAddress[] ipAddresses = new InetAddress[0];

	/**
	 * Describes a live interface.
	 */
	public NetworkInterfaceInfo(NetworkInterface networkInterface) {
		// The address read may be null. Arrays.equals takes two nulls as equal, so such an
		// interface still matches itself by display name.
		this(readHardwareAddress(networkInterface), networkInterface.getDisplayName());
		cache(networkInterface);
	}

	/**
	 * Describes an interface by its hardware address (may be null) and display name; it is not
	 * found until {@link #updateCache()} finds it.
	 */
	public NetworkInterfaceInfo(byte[] hardwareAddress, String displayName) {
		this.hardwareAddress = hardwareAddress;
		this.displayName = displayName;
	}

	private static byte[] readHardwareAddress(NetworkInterface networkInterface) {
		try {
			return networkInterface.getHardwareAddress();
		} catch (SocketException e) {
			return null;
		}
	}

	/**
	 * Resets every field first, so a lookup that finds nothing reports not found, down and no
	 * addresses instead of the last values. It is synchronized so readers never mix the fields of
	 * two lookups.
	 */
	private synchronized void cache(NetworkInterface found) {
		networkInterface = found;
		up = false;
		ipAddresses = new InetAddress[0];
		if (found != null) {
			try {
				up = found.isUp();
			} catch (SocketException e) {
				// Reported as down.
			}
			ipAddresses = Collections.list(found.getInetAddresses()).toArray(new InetAddress[0]);
		}
	}

	/**
	 * Looks for the live interface with this display name and hardware address, and caches what it
	 * shows.
	 */
	public void updateCache() {
		NetworkInterface found = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// Stops at the first match. getNetworkInterfaces can give null when the system has no
			// interfaces.
			while (found == null && interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface candidate = interfaces.nextElement();
				if (isRepresentTheSameNetworkInterface(this, new NetworkInterfaceInfo(
						readHardwareAddress(candidate), candidate.getDisplayName()))) {
					found = candidate;
				}
			}
		} catch (SocketException e) {
			// Not found.
		}
		// The search runs without the lock, so readers are held only while the result is stored.
		cache(found);
	}

	public String getDisplayName() {
		return displayName;
	}

	public byte[] getHardwareAddress() {
		return hardwareAddress;
	}

	/**
	 * @return The live interface, or null when it is not found.
	 */
	public synchronized NetworkInterface getNetworkInterface() {
		return networkInterface;
	}

	public synchronized boolean isFound() {
		return networkInterface != null;
	}

	public synchronized boolean isUp() {
		return up;
	}

	/**
	 * @return The addresses of the live interface; empty when it is not found.
	 */
	public synchronized InetAddress[] getIPAddresses() {
		// A copy, so callers cannot change the cached addresses.
		return ipAddresses.clone();
	}

	/**
	 * @return True when both describe the interface of the same display name and hardware address.
	 */
	public static boolean isRepresentTheSameNetworkInterface(NetworkInterfaceInfo first, NetworkInterfaceInfo second) {
		return first != null && second != null && Objects.equals(first.displayName, second.displayName)
				&& Arrays.equals(first.hardwareAddress, second.hardwareAddress);
	}

	/**
	 * Sorts by display name.
	 */
	@Override
	public int compareTo(NetworkInterfaceInfo other) {
		// String.valueOf sorts a null display name as the text "null" instead of throwing.
		return String.valueOf(displayName).compareTo(String.valueOf(other.displayName));
	}
}
