package com.zoho.instrument;

public class InstrumentUtil {

	/**
	 * The four octets of an IPv4 address as one int: 10.0.0.1 gives 167772161.
	 */
	public static int getIpAsInteger(String ip) {
		int value = 0;
		for (String octet : ip.split("\\.")) {
			value = (value << 8) | Integer.parseInt(octet);
		}
		return value;
	}
}
