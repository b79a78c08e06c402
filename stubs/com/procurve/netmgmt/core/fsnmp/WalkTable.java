package com.procurve.netmgmt.core.fsnmp;

import java.util.List;

import org.snmp4j.smi.VariableBinding;

/**
 * Stand-in for the server's SNMP library walk result, WalkTable: one row per table index, one
 * column per OID walked, and how the walk ended.
 */
public class WalkTable
{
	private List<VariableBinding[]> m_rows;
	private int m_numCols;
	private Msg m_endMsg;

	WalkTable(List<VariableBinding[]> rows, int numCols, Msg endMsg)
	{
		m_rows = rows;
		m_numCols = numCols;
		m_endMsg = endMsg;
	}

	public int getNumRows()
	{
		return m_rows.size();
	}

	public int getNumCols()
	{
		return m_numCols;
	}

	/**
	 * @return the OID of the cell, or null where the row lacks that column
	 */
	public String getOid(int row, int col)
	{
		VariableBinding vb = m_rows.get(row)[col];
		return (vb == null) ? null : vb.getOid().toString();
	}

	public Val getVal(int row, int col)
	{
		VariableBinding vb = m_rows.get(row)[col];
		return new Val((vb == null) ? null : vb.getVariable());
	}

	public Msg getEndMsg()
	{
		return m_endMsg;
	}
}
