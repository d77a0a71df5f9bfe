package com.tallarix.common.connection.rice;

import com.tallarix.common.connection.slp.NetworkInterfaceInfo;

import java.util.StringTokenizer;

/**
 * Converts NetworkInterfaceInfo to and from the "name(+):(+)AA-BB-CC" id string kept in
 * preferences.
 */
public class NetworkInterfaceInfoFactory {

	public static final String SEPARATOR_BETWEEN_NAME_AND_ADDRESS = "(+):(+)"; //$NON-NLS-1$
	private static final String NULL_HARDWARE_ADDRESS_INDICATOR = "Null_hardware_address";

	/**
	 * Convert the uniqueString previously retrieved by calling {@link #getUniqueStringId(NetworkInterfaceInfo)},
	 * back to a representation class.
	 *
	 * @param uniqueNetworkInterfaceIDString The unique network Interface ID String, containing at least one
	 * occurrence of <code>SEPARATOR_BETWEEN_NAME_AND_ADDRESS</code>
	 *
	 * @return The hardwareAddress is NOT cloned, but a new instance.  Note:  This method will
	 * return a <code>NetworkInterfaceInfo</code> without the <code>NetworkInterface</code>.
	 *
	 * @throws IllegalArgumentException Thrown if the <code>uniqueNetworkInterfaceIDString</code>
	 * is null, or does not contain a single occurrence of <code>SEPARATOR_BETWEEN_NAME_AND_ADDRESS</code>
	 */
	public static NetworkInterfaceInfo getNetworkInterfaceIDBasedOnUniqueString(
			final String uniqueNetworkInterfaceIDString) throws IllegalArgumentException {
		if (uniqueNetworkInterfaceIDString == null) {
			throw new IllegalArgumentException("Unique identifier String cannot be null.");
		}

		// \Q..\E makes the separator a literal, because its brackets and plus signs are regex
		// syntax. split drops trailing empty parts, so an id with nothing after the separator has
		// length 1 and is rejected.
		String[] splitString = uniqueNetworkInterfaceIDString.split(
				"\\Q" + SEPARATOR_BETWEEN_NAME_AND_ADDRESS + "\\E");
		// A display name that itself contains the separator yields three or more parts and is
		// rejected too.
		if (splitString.length != 2) {
			throw new IllegalArgumentException("Incorrect number of elements: \""
					+ uniqueNetworkInterfaceIDString + "\"");
		}
		String displayName = splitString[0];
		String hardwareToken = splitString[1];

		byte[] hardwareAddress = null;

		if (!hardwareToken.equals(NULL_HARDWARE_ADDRESS_INDICATOR)) {
			// actually getting the hardwareaddress right if not null
			StringTokenizer token = new StringTokenizer(hardwareToken, "-");
			// Each hyphen-separated hex token becomes one byte, so "0A-FF" gives {10, -1}.
			// parseInt throws NumberFormatException on bad hex.
			hardwareAddress = new byte[token.countTokens()];
			int count = 0;
			while (token.hasMoreTokens()) {
				String item = token.nextToken();
				hardwareAddress[count] = (byte) Integer.parseInt(item, 16);
				count++;
			}
		}
		return new NetworkInterfaceInfo(hardwareAddress, displayName);
	}


	/**
	 * Converts the passed {@link NetworkInterfaceInfo} to a string.  That string should be unique enough
	 * to be used as an id of the <code>NetworkInterfaceInfo</code>
	 *
	 * @param netInfo the networkInfo object
	 *
	 * @return a String unique to that NetworkInterface, similar to NetworkInterface.getDisplayName()
	 */
	public static String getUniqueStringId(
			final NetworkInterfaceInfo netInfo) {
		StringBuffer sb = new StringBuffer();
		sb.append(netInfo.getDisplayName());
		sb.append(SEPARATOR_BETWEEN_NAME_AND_ADDRESS);
		byte[] hardwareAddress = netInfo.getHardwareAddress();
		if (hardwareAddress != null) {
			for (int i = 0; i < hardwareAddress.length; i++) {
				if (i > 0) {
					sb.append("-");
				}
				// toHexString sign-extends negative bytes: (byte)0xFF gives "ffffffff", so only
				// the last two characters are kept. Single-digit values get a leading zero, so 5
				// becomes "05".
				String byteStr = Integer.toHexString(hardwareAddress[i]);
				if (byteStr.length() == 1) {
					sb.append("0");
				} else if (byteStr.length() > 2) {
					byteStr = byteStr.substring(byteStr.length() - 2, byteStr.length());
				}
				sb.append(byteStr.toUpperCase());
			}
		} else {
			// A null address is written as a marker token, so parsing can turn it back into null.
			sb.append(NULL_HARDWARE_ADDRESS_INDICATOR);
		}
		return sb.toString();
	}
}
