package com.procurve.netmgmt.core.fsnmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * Stand-in for the server's SNMP library session, FSnmp. The protocol itself is handed on to
 * SNMP4J.
 */
public class FSnmp
{
	private Snmp m_snmp;

	/**
	 * @throws IOException when the UDP transport can't start
	 */
	public FSnmp() throws IOException
	{
		m_snmp = new Snmp(new DefaultUdpTransportMapping());
		m_snmp.listen();
	}

	/**
	 * @return an empty request for the target
	 */
	public Msg createMsg(FTarget target)
	{
		return new Msg(new Pdu(new PDU()));
	}

	/**
	 * Sends the request as a GET
	 *
	 * @return the response
	 * @throws IOException when the device does not answer
	 */
	public Msg get(FTarget target, Msg req) throws IOException
	{
		PDU pdu = req.getPdu().getPDU();
		pdu.setType(PDU.GET);
		ResponseEvent<?> event = m_snmp.send(pdu, target.getTarget());
		if (event.getResponse() == null) {
			throw new IOException("Timeout: no answer from " + target);
		}
		return new Msg(new Pdu(event.getResponse()));
	}

	/**
	 * Walks the request's column OIDs with GETNEXT
	 *
	 * @return the table of the rows read, or null when the device did not answer at all
	 */
	public WalkTable walk(FTarget target, Msg req)
	{
		TableUtils tableUtils = new TableUtils(m_snmp, new DefaultPDUFactory(PDU.GETNEXT));
		List<TableEvent> events = tableUtils.getTable(target.getTarget(), req.getPdu().getOids(), null, null);
		List<VariableBinding[]> rows = new ArrayList<>();
		Msg endMsg = new Msg((String) null);
		for (TableEvent event : events) {
			if (event.isError()) {
				if (rows.isEmpty() && event.getStatus() == TableEvent.STATUS_TIMEOUT) {
					return null;
				}
				endMsg = new Msg(event.getErrorMessage());
			}
			else {
				rows.add(event.getColumns());
			}
		}
		return new WalkTable(rows, req.getPdu().getOids().length, endMsg);
	}

	public void close()
	{
		try {
			m_snmp.close();
		}
		catch (IOException ioe) {
			// The session is gone either way.
		}
	}
}
