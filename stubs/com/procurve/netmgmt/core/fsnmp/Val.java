package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.smi.Variable;

/**
 * Stand-in for the server's SNMP library value, Val.
 */
public class Val
{
	private Variable m_variable;

	Val(Variable variable)
	{
		m_variable = variable;
	}

	public int asInt()
	{
		return m_variable.toInt();
	}

	/**
	 * @return the value as text, or "" where there is none
	 */
	public String asString()
	{
		return (m_variable == null) ? "" : m_variable.toString();
	}
}
