package com.hp.nis.doloader;

/**
 * Stand-in for the configuration-manager server's CfgMgrException: the failure that a driver
 * reports to the server, with an optional error code (kept, but read by nothing here).
 */
public class CfgMgrException extends Exception
{
	private int m_code;

	public CfgMgrException(String msg)
	{
		super(msg);
	}

	public CfgMgrException(String msg, int code)
	{
		super(msg);
		m_code = code;
	}
}
