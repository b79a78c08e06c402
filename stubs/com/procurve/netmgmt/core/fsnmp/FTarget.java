package com.procurve.netmgmt.core.fsnmp;

import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * Stand-in for the server's SNMP library target, FTarget: a device's SNMP agent on UDP 161, with
 * its community, SNMP v2c, a timeout of a second and one retry.
 */
public class FTarget
{
	private static final int SNMP_PORT = 161;
	private static final long TIMEOUT_MILLIS = 1000;
	private static final int RETRIES = 1;

	private CommunityTarget<UdpAddress> m_target;

	public FTarget(InetAddress address, String community)
	{
		m_target = new CommunityTarget<>(new UdpAddress(address, SNMP_PORT), new OctetString(community));
		m_target.setVersion(SnmpConstants.version2c);
		m_target.setTimeout(TIMEOUT_MILLIS);
		m_target.setRetries(RETRIES);
	}

	CommunityTarget<UdpAddress> getTarget()
	{
		return m_target;
	}

	@Override
	public String toString()
	{
		return m_target.getAddress().toString();
	}
}
