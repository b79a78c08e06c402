package com.hp.nis.cli;

import com.hp.nis.doloader.CfgMgrException;

/**
 * Stand-in for the configuration-manager server's AbstractDeviceCliSession: a logged-in CLI
 * session with a device, as a driver's openSession hands it to the server.
 */
public abstract class AbstractDeviceCliSession
{
	/**
	 * Sends one CLI command and returns its output
	 */
	public abstract String sendCLICommand(String cliCmd) throws CfgMgrException;

	/**
	 * Ends the session
	 */
	public abstract void logout();
}
