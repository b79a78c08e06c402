package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

/**
 * Stand-in for the server's SNMP library message, Msg: a request or response, or the way a walk
 * ended.
 */
public class Msg
{
	private Pdu m_pdu;
	private String m_errString;

	Msg(Pdu pdu)
	{
		m_pdu = pdu;
	}

	/**
	 * @param errString the error that ended a walk, or null for a walk that ended well
	 */
	Msg(String errString)
	{
		m_errString = errString;
	}

	public Pdu getPdu()
	{
		return m_pdu;
	}

	/**
	 * @return false on an error, an error status, or a noSuchObject, noSuchInstance or
	 *	endOfMibView value
	 */
	public boolean isOk()
	{
		return getErrString() == null;
	}

	/**
	 * @return what went wrong, or null when nothing did
	 */
	public String getErrString()
	{
		if (m_pdu == null) {
			return m_errString;
		}
		PDU pdu = m_pdu.getPDU();
		if (pdu.getErrorStatus() != PDU.noError) {
			return pdu.getErrorStatusText();
		}
		for (VariableBinding vb : pdu.getVariableBindings()) {
			if (vb.getVariable().isException()) {
				return vb.getOid() + ": " + vb.getVariable();
			}
		}
		return null;
	}
}
