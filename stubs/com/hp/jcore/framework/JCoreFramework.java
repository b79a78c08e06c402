package com.hp.jcore.framework;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the configuration-manager server's JCoreFramework. It tells the address at which
 * devices reach this host's TFTP server: the system property jcore.localhost, or else the
 * address of the local host.
 */
public class JCoreFramework
{
	public static final String PROP_LOCALHOST = "jcore.localhost";

	public static InetAddress getLocalHost() throws UnknownHostException
	{
		String address = System.getProperty(PROP_LOCALHOST);
		if (address == null) {
			return InetAddress.getLocalHost();
		}
		return InetAddress.getByName(address);
	}
}
