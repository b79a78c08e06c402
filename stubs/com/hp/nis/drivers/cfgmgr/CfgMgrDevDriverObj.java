package com.hp.nis.drivers.cfgmgr;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.filetransfer.SCPTransfer;
import com.procurve.netmgmt.core.fsnmp.FSnmp;
import com.procurve.netmgmt.core.fsnmp.FTarget;
import com.procurve.netmgmt.core.fsnmp.Msg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the configuration-manager server's CfgMgrDevDriverObj: the base of a device
 * driver. It holds the tracer and the SNMP session with the device.
 */
public abstract class CfgMgrDevDriverObj
{
	private static final String OID_sysObjectID = ".1.3.6.1.2.1.1.2.0";
	private static final int SSH_PORT = 22;
	private static final int SSH_CONNECT_TIMEOUT_MILLIS = 1000;

	protected PropertyDB m_privateData;
	protected FSnmp m_snmp;
	protected FTarget m_ftarget;
	private TracerIF m_tracer;

	public abstract String getHwConfig(DevID devid) throws CfgMgrException;

	public abstract String getSwConfig(DevID devid, long scpOption) throws CfgMgrException;

	public abstract String getOsVersion(DevID devid) throws CfgMgrException;

	public abstract String sendConfig(DevID devid, String fileName, String hostName, long scpOption)
		throws CfgMgrException;

	public abstract boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException;

	public abstract String extractIpAddress(String config, String oldIpAddress);

	public abstract AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException;

	public void setTracer(TracerIF tracer)
	{
		m_tracer = tracer;
	}

	public TracerIF getTracer()
	{
		return m_tracer;
	}

	protected void trace(int level, String msg)
	{
		m_tracer.trace(level, msg);
	}

	protected void stackTrace(int level, String msg, Throwable t)
	{
		m_tracer.stackTrace(level, msg, t);
	}

	/**
	 * Opens the SNMP session with the device: UDP 161 of its address, its community, SNMP v2c
	 */
	protected void open(DevID devid) throws IOException
	{
		m_ftarget = new FTarget(devid.getAddress(), devid.getCommunity());
		m_snmp = new FSnmp();
	}

	/**
	 * Ends the SNMP session, if one is open
	 */
	protected void close()
	{
		if (m_snmp != null) {
			m_snmp.close();
			m_snmp = null;
		}
	}

	/**
	 * @return the device's sysObjectID
	 * @throws IOException when the device does not answer
	 */
	protected String getSysOID(DevID devid) throws IOException
	{
		try {
			open(devid);
			Msg req = m_snmp.createMsg(m_ftarget);
			req.getPdu().addOid(OID_sysObjectID);
			return m_snmp.get(m_ftarget, req).getPdu().getVal(0).asString();
		}
		finally {
			close();
		}
	}

	/**
	 * @return an SCPTransfer when the device accepts a connection on its SSH port, else null
	 */
	protected IFileTransferHandle getSecureFileTransferHandle(DevID devid)
	{
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(devid.getAddress(), SSH_PORT), SSH_CONNECT_TIMEOUT_MILLIS);
			return new SCPTransfer();
		}
		catch (IOException ioe) {
			trace(7, "CfgMgrDevDriverObj::getSecureFileTransferHandle: no SSH on " + devid + ": " + ioe);
			return null;
		}
	}
}
