package com.hp.nis.cfgmgr.drivers;

/**
 * Stand-in for the configuration-manager server's CfgMgrScpConstants: the file-transfer options
 * that the server passes to a driver. Each is its own bit; drivers compare their combinations.
 */
public class CfgMgrScpConstants
{
	public static final long CFGMGR_TFTP_ONLY = 1;
	public static final long CFGMGR_SCP_ONLY = 2;
	public static final long CFGMGR_SCP_NOT_SUPPORTED = 4;
	public static final long CFGMGR_SCP_FAILED_OVER_TFTP = 8;
}
