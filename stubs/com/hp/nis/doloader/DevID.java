package com.hp.nis.doloader;

import java.net.InetAddress;

/**
 * Stand-in for the configuration-manager server's DevID: the identity of one managed device, its
 * address, its SNMP read community and the manager credentials for its CLI.
 */
public class DevID
{
	private static final String DEFAULT_COMMUNITY = "public";

	private InetAddress m_address;
	private String m_community;
	private String m_mgrUsername;
	private String m_mgrPassword;

	/**
	 * @param address the device address
	 * @param community the SNMP read community; null means "public"
	 */
	public DevID(InetAddress address, String community)
	{
		m_address = address;
		m_community = (community == null) ? DEFAULT_COMMUNITY : community;
	}

	public InetAddress getAddress()
	{
		return m_address;
	}

	public String getCommunity()
	{
		return m_community;
	}

	public void setMgrUsername(String username)
	{
		m_mgrUsername = username;
	}

	public String getMgrUsername()
	{
		return m_mgrUsername;
	}

	public void setMgrPasswod(String password)
	{
		m_mgrPassword = password;
	}

	public String getMgrPassword()
	{
		return m_mgrPassword;
	}

	@Override
	public String toString()
	{
		return m_address.getHostAddress();
	}
}
