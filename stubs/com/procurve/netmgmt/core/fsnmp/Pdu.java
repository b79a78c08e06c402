package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Stand-in for the server's SNMP library PDU: the variable bindings of a request or response.
 */
public class Pdu
{
	private PDU m_pdu;

	Pdu(PDU pdu)
	{
		m_pdu = pdu;
	}

	public void addOid(String oid)
	{
		m_pdu.add(new VariableBinding(new OID(oid)));
	}

	public Val getVal(int index)
	{
		return new Val(m_pdu.get(index).getVariable());
	}

	PDU getPDU()
	{
		return m_pdu;
	}

	OID[] getOids()
	{
		OID oids[] = new OID[m_pdu.size()];
		for (int i = 0; i < oids.length; i++) {
			oids[i] = m_pdu.get(i).getOid();
		}
		return oids;
	}
}
