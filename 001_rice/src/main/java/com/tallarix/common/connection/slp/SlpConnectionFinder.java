package com.tallarix.common.connection.slp;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IConnectionFinder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An SLPv2 user agent (RFC 2608) that discovers the equipment of one service type. A discovery
 * sends a service request to the SLP address on the chosen network interfaces, and collects the
 * URLs of the service replies until a short wait ends. Each distinct URL becomes one connection,
 * with the discovery type "SLP", its address part (host[:port]) as "node-id", its concrete type as
 * "equipmentType" when it has one, and the URL itself as "url".
 */
public class SlpConnectionFinder implements IConnectionFinder {
	private static Logger cat = LoggerFactory.getLogger(SlpConnectionFinder.class);

	/** System property naming the address service requests go to; the SLP multicast group by default. */
	public static final String ADDRESS_PROPERTY = "rice.slp.address";
	/** System property naming the port service requests go to; 427 by default. */
	public static final String PORT_PROPERTY = "rice.slp.port";
	private static final String DEFAULT_ADDRESS = "239.255.255.253";
	private static final int DEFAULT_PORT = 427;
	/**
	 * The whole reply wait of one discovery, shared by all sockets. Reading ends only on a
	 * timeout, so a discovery with at least one open socket lasts about this long.
	 */
	private static final int WAIT_MILLIS = 1000;

	private static final int SLP_VERSION = 2;
	private static final int FUNCTION_SRV_RQST = 1;
	private static final int FUNCTION_SRV_RPLY = 2;
	private static final int FLAG_REQUEST_MCAST = 0x2000;
	private static final String LANGUAGE = "en";
	private static final String SCOPE = "DEFAULT";

	/**
	 * Shared by every SLP finder. The list is replaced whole and never changed in place.
	 */
	private static volatile boolean allNics = true;
	private static volatile List<NetworkInterfaceInfo> chosenNics = Collections.emptyList();
	/**
	 * Starts at a random value, so separate processes are unlikely to use the same XIDs.
	 * discover() keeps only the low 16 bits.
	 */
	private static final AtomicInteger nextXid = new AtomicInteger(new Random().nextInt());

	private final String serviceType;
	private List<ConnectionSettings> connections;

	public SlpConnectionFinder(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * Chooses the network interfaces every SLP finder sends on.
	 * @param allNicsRequired True to send on all interfaces, false to send on the listed ones.
	 */
	public static void setListOfChosenNICs(boolean allNicsRequired, List<NetworkInterfaceInfo> list) {
		// Copied, so later changes to the caller's list have no effect. A null list means no
		// interfaces.
		chosenNics = list == null ? Collections.<NetworkInterfaceInfo>emptyList() : new ArrayList<NetworkInterfaceInfo>(list);
		allNics = allNicsRequired;
	}

	@Override
	public ConnectionSettings getConnection(String unique, boolean forceRefresh) {
		for (ConnectionSettings settings : getConnections(forceRefresh)) {
			if (unique.equals(settings.getSetting("node-id"))) {
				return settings;
			}
		}
		return null;
	}

	/**
	 * @param forceRefresh True to discover again; otherwise the last result is given, and the
	 *            first call discovers.
	 */
	@Override
	public synchronized List<ConnectionSettings> getConnections(boolean forceRefresh) {
		// Synchronized, so concurrent callers wait for one discovery instead of starting their
		// own. The copy keeps callers from changing the last result, but the settings inside it
		// are shared.
		if (forceRefresh || connections == null) {
			connections = discover();
		}
		return new ArrayList<ConnectionSettings>(connections);
	}

	@Override
	public List<ConnectionSettings> getConnectionsForEquipmentType(String equipmentType) {
		List<ConnectionSettings> retList = new ArrayList<ConnectionSettings>();
		for (ConnectionSettings settings : getConnections(false)) {
			if (equipmentType.equals(settings.getSetting("equipmentType"))) {
				retList.add(settings);
			}
		}
		return retList;
	}

	private List<ConnectionSettings> discover() {
		// Keyed by URL, so a URL repeated in replies or on several sockets becomes one connection,
		// in the order first seen. Different URLs with the same host[:port] still give separate
		// connections with the same node-id.
		Map<String, ConnectionSettings> found = new LinkedHashMap<String, ConnectionSettings>();
		InetAddress target;
		try {
			// Both properties are read at each discovery, so changes take effect at the next one.
			// An unresolvable address gives an empty result without sending.
			target = InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS));
		} catch (IOException e) {
			cat.error("Unknown SLP address", e);
			return new ArrayList<ConnectionSettings>();
		}
		// A missing or non-numeric property gives 427.
		int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
		// XIDs are 16 bits. The mask also maps negative counters, e.g. -1 becomes 65535.
		int xid = nextXid.incrementAndGet() & 0xFFFF;
		byte[] request = serviceRequest(xid, target.isMulticastAddress());

		List<DatagramSocket> sockets = openSockets(target.isMulticastAddress());
		try {
			for (DatagramSocket socket : sockets) {
				try {
					// A failed send is logged and the socket is still read, so only that socket's
					// replies are lost.
					socket.send(new DatagramPacket(request, request.length, target, port));
				} catch (IOException e) {
					cat.error("Unable to send an SLP service request from " + socket.getLocalAddress(), e);
				}
			}
			// Replies wait in each socket's queue, so the sockets are read one after the other
			// until the common deadline.
			long deadline = System.currentTimeMillis() + WAIT_MILLIS;
			// Large enough for any UDP payload. It is reused for each packet because the URLs are
			// read out before the next receive.
			byte[] buffer = new byte[65535];
			for (DatagramSocket socket : sockets) {
				try {
					while (true) {
						// setSoTimeout(0) would wait forever, so the timeout is at least 1 ms.
						// Past the deadline, later sockets still give the replies already queued,
						// then time out after 1 ms.
						socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
						DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
						socket.receive(reply);
						for (String url : serviceUrls(reply, xid)) {
							if (!found.containsKey(url)) {
								found.put(url, toConnectionSettings(url));
							}
						}
					}
				} catch (SocketTimeoutException e) {
					// The wait is over.
				} catch (IOException e) {
					cat.error("Unable to receive SLP service replies", e);
				}
			}
		} finally {
			for (DatagramSocket socket : sockets) {
				socket.close();
			}
		}
		return new ArrayList<ConnectionSettings>(found.values());
	}

	/**
	 * All NICs: one socket on the wildcard address. Chosen NICs: one socket on the IPv4 address of
	 * each chosen interface that is found and up.
	 */
	private static List<DatagramSocket> openSockets(boolean multicast) {
		List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
		try {
			// One socket on the wildcard address and a free port; the system picks the outgoing
			// interface.
			if (allNics) {
				sockets.add(new DatagramSocket());
				return sockets;
			}
			for (NetworkInterfaceInfo nic : chosenNics) {
				// Looked up again at every discovery, so an interface that is gone or down is
				// skipped.
				nic.updateCache();
				if (!nic.isFound() || !nic.isUp()) {
					continue;
				}
				for (InetAddress address : nic.getIPAddresses()) {
					// Only the first IPv4 address is used, one socket per interface. An interface
					// with no IPv4 address gets no socket.
					if (address instanceof Inet4Address) {
						// Port 0 lets the system choose, and replies come back to this address and
						// port.
						MulticastSocket socket = new MulticastSocket(new InetSocketAddress(address, 0));
						sockets.add(socket);
						if (multicast) {
							// Sets the interface multicast requests leave from; unicast requests
							// follow the routing table.
							socket.setNetworkInterface(nic.getNetworkInterface());
						}
						break;
					}
				}
			}
		} catch (IOException e) {
			cat.error("Unable to open an SLP socket", e);
		}
		return sockets;
	}

	/**
	 * @return A SrvRqst for this finder's service type in the DEFAULT scope.
	 */
	private byte[] serviceRequest(int xid, boolean multicast) {
		byte[] language = LANGUAGE.getBytes(StandardCharsets.UTF_8);
		// previous responders, service type, scope list, predicate, SLP SPI
		String[] fields = {"", serviceType, SCOPE, "", ""};
		// The header is 14 bytes: version 1, function 1, length 3, flags 2, next extension offset
		// 3, XID 2 and language tag length 2. Each field adds a 2-byte length. For
		// "service:broadcast-equipment" and "en" this gives 14 + 2 + (2 + 29 + 9 + 2 + 2) = 60.
		int length = 14 + language.length;
		for (String field : fields) {
			length += 2 + field.getBytes(StandardCharsets.UTF_8).length;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(SLP_VERSION);
			out.writeByte(FUNCTION_SRV_RQST);
			// The length is 24 bits: its top byte goes here, then writeShort keeps the low 16
			// bits. 60 becomes 00 00 3C.
			out.writeByte(length >> 16);
			out.writeShort(length);
			out.writeShort(multicast ? FLAG_REQUEST_MCAST : 0);
			out.writeByte(0); // next extension offset
			// The low two bytes of the 24-bit offset; zero means no extensions.
			out.writeShort(0);
			out.writeShort(xid);
			out.writeShort(language.length);
			out.write(language);
			for (String field : fields) {
				byte[] value = field.getBytes(StandardCharsets.UTF_8);
				out.writeShort(value.length);
				out.write(value);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e); // a byte array stream does not fail
		}
		return bytes.toByteArray();
	}

	/**
	 * @return The URLs of a SrvRply that answers the request with this XID; none for any other
	 *         message.
	 */
	private static List<String> serviceUrls(DatagramPacket reply, int xid) {
		List<String> urls = new ArrayList<String>();
		// slice() makes positions count from the start of the reply, whatever the packet's offset.
		// The length limits reading to the bytes received.
		ByteBuffer in = ByteBuffer.wrap(reply.getData(), reply.getOffset(), reply.getLength()).slice();
		try {
			// Messages of another version or function, such as other requests, give no URLs.
			if (in.get() != SLP_VERSION || in.get() != FUNCTION_SRV_RPLY) {
				return urls;
			}
			// The offset is 1 + 1 + 3 + 2 + 3 = 10, so the XID is at bytes 10 and 11.
			in.position(10); // length, flags and next extension offset
			// getShort is signed, so the mask is needed for XIDs above 32767. Replies to an
			// earlier request carry another XID and are ignored.
			if ((in.getShort() & 0xFFFF) != xid) {
				return urls;
			}
			int languageLength = in.getShort() & 0xFFFF;
			// A length beyond the reply makes position() throw IllegalArgumentException, which is
			// handled below as malformed.
			in.position(in.position() + languageLength);
			if (in.getShort() != 0) { // error code
				return urls;
			}
			int count = in.getShort() & 0xFFFF;
			for (int i = 0; i < count; i++) {
				in.get(); // reserved
				in.getShort(); // lifetime
				byte[] url = new byte[in.getShort() & 0xFFFF];
				in.get(url);
				urls.add(new String(url, StandardCharsets.UTF_8));
				int authBlocks = in.get() & 0xFF;
				for (int a = 0; a < authBlocks; a++) {
					int start = in.position();
					in.getShort(); // block structure descriptor
					int blockLength = in.getShort() & 0xFFFF;
					// A block length counts from the block start, descriptor and length field
					// included.
					in.position(start + blockLength);
				}
			}
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			cat.warn("Ignoring a malformed SLP service reply from " + reply.getAddress());
		}
		return urls;
	}

	private ConnectionSettings toConnectionSettings(String url) {
		ConnectionSettings settings = new ConnectionSettings();
		settings.setDiscoveryType("SLP");
		int schemeEnd = url.indexOf("://");
		String address = schemeEnd < 0 ? url : url.substring(schemeEnd + 3);
		if (address.indexOf('/') >= 0) {
			address = address.substring(0, address.indexOf('/'));
		}
		settings.setPersistentSetting("node-id", address);
		String typePrefix = serviceType + ":";
		if (url.startsWith(typePrefix) && schemeEnd > typePrefix.length()) {
			settings.setPersistentSetting("equipmentType", url.substring(typePrefix.length(), schemeEnd));
		}
		settings.setPersistentSetting("url", url);
		return settings;
	}
}
