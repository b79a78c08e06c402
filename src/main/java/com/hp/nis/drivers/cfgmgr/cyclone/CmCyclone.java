/*
 * Fetches and pushes configuration, versions and hardware inventory for two related switch
 * families, and waits for them to come back after a reboot. Each public operation first calls
 * isTempest, a single SNMP get, and then sends the work to the matching CLI driver, CmCliTempest
 * or CmCliCyclone. The CLI helpers log in, run one command and log out on both the success and the
 * failure path. Hardware inventory comes from an SNMP walk of the entity physical table instead of
 * the CLI. Reboot detection polls the device over SNMP until it answers or the timeout runs out.
 */
package com.hp.nis.drivers.cfgmgr.cyclone;

import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.hp.nis.drivers.cfgmgr.filetransfer.SCPTransfer;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Pdu;
import com.procurve.netmgmt.core.fsnmp.WalkTable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The driver for Cyclone and Tempest switches
 *
 */
public class CmCyclone extends CfgMgrDevDriverObj
{
	/**
	 * Column of the entity MIB physical table. It is walked with the description column so that
	 * each row yields a name and description pair.
	 */
	private static final String OID_entPhysicalName = ".1.3.6.1.2.1.47.1.1.1.1.7";
	private static final String OID_entPhysicalDescr = ".1.3.6.1.2.1.47.1.1.1.1.2";

	private static final String OID_sysObjId = ".1.3.6.1.2.1.1.2.0"; 
	
	/**
	* This is the OID used to determine if the device is a 
	* Tempest or Cyclone
	*/
	private static final String OID_hpicfBridgeRstpForceVersion =
		".1.3.6.1.4.1.11.2.14.11.5.1.12.1.4.1.0";
	
	private static final int MAX_TRIES = 25;
	
	/**
	 * Pause in milliseconds between two reboot polls.
	 */
	private static final long TRY_PERIOD = 2000;
	
	/**
	 * Amount of time (milliseconds) to initially wait before checking on reboot status
	 */
	private static final long INITIAL_WAIT = 10000;

	/**
	 * An IOException from opening SNMP or from the walk is returned as text, not thrown. close()
	 * runs after both the success path and the IOException path.
	 */
	@Override
	public String getHwConfig(DevID devid) throws CfgMgrException
	{
		String res = "";
		try
		{
			open(devid);
			res = getHwConfigFromDevice(devid);
		}
		catch (IOException ioe)
		{
			res = "Error Initiating Snmp" + ioe.toString();
		}
		close();

		return res;
	}

	/**
	 * Needs open() to have been called first, since it uses the session in m_snmp and m_ftarget.
	 */
	protected String getHwConfigFromDevice(DevID devid) throws CfgMgrException
	{
		String res = "";

		// The request carries two column OIDs, so each walked row holds a name in column 0 and a
		// description in column 1.
		Msg req = m_snmp.createMsg(m_ftarget);
		Pdu pdu = req.getPdu();
		pdu.addOid(OID_entPhysicalName);
		pdu.addOid(OID_entPhysicalDescr);

		WalkTable walk = m_snmp.walk(m_ftarget, req);
		// A null walk means no answer, so the result is exactly "Timeout" and no rows are read.
		if (walk == null)
		{
			stackTrace(
				5,
				"CmCyclone: getHwConfig: Device Timeout: Failure: "
					+ devid.toString(),
				null);

			res += "Timeout";
			return res;
		}

		// A failed end message only appends "Exception". Any rows already collected are still
		// formatted after the marker.
		if (!walk.getEndMsg().isOk())
		{
			stackTrace(
				5,
				"CmCyclone: getHwConfig: Accessing Entity MIB Physical Table: Failure: "
					+ devid.toString(),
				new IOException(walk.getEndMsg().getErrString()));

			res += "Exception";
		}

		int rows = walk.getNumRows();
		int cols = walk.getNumCols();
		// The inner loop reads two columns per pass and advances c by 2. With the expected 2
		// columns, a row whose name is "A" and description is "B" becomes "A  \tB\n".
		for (int r = 0; r < rows; r++)
		{
			int c = 0;
			for (; c < cols;)
			{
				walk.getOid(r, c);
				walk.getVal(r, c);

				String sName = walk.getVal(r, c++).asString();
				String sDesc = walk.getVal(r, c++).asString();
				res += sName + "  \t" + sDesc + "\n";
			}
		}

		return res;
	}

	/**
	 * Each call pays one SNMP round trip in isTempest before any CLI work begins.
	 */
	@Override
	public String getSwConfig(DevID devid, long scpOption ) 
					throws CfgMgrException
	{
		if (isTempest(devid) ){
			return getTempestSwConfig(devid, scpOption);
		}
		else {
			return getCycloneSwConfig(devid, scpOption);
		}	
	}
	
	/**
	 * There are three accepted scpOption forms. TFTP_ONLY runs the CLI only. SCP_ONLY throws when
	 * no secure handle exists. SCP_ONLY combined with NOT_SUPPORTED and/or FAILED_OVER_TFTP always
	 * falls back to the CLI. Any other value skips every branch and returns an empty string.
	 */
	private String getCycloneSwConfig(DevID devid, long scpOption)
					throws CfgMgrException{
		
		trace(5, "Invoking CmCyclone: getCycloneSwConfig");
		String res = "";
		boolean failedSCP = false;
		
    	boolean scpSupported = true;
    	IFileTransferHandle transferHandle = null;
    	
    	// Logout runs in the catch and again after success, so the CLI session is closed on both
    	// paths. The exception is rebuilt from its message alone.
    	if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
    		// invoke old-style CLI driver.
    		CmCliCyclone cliDriver = new CmCliCyclone(devid, getTracer(), m_privateData);
    		try {
    			
    			cliDriver.loginAuthenticate();
    			res = cliDriver.getSwConfig();	
    		}
    		catch (CfgMgrException e) {
    			cliDriver.logout();
    			throw new CfgMgrException(e.getMessage());
    		}
    		cliDriver.logout();    		
    	}
    	else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY){
    		// In this branch a missing handle is fatal, and the exception carries the fixed
    		// not-supported text.
    		transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
    		if ( transferHandle == null) {
    			scpSupported = false;
    			failedSCP = true;
    			res += "SecureCopy not supported for this device.";
    			throw new CfgMgrException(res);
    		} 
    	}
    	else if (  (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|
    			CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) ||
    			(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY |
    			CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ||
    			(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY |
    					CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED |
    					CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ) {
    		transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
    		if ( transferHandle == null) {
    			scpSupported = false;
    			failedSCP = true;
    			res += "SecureCopy not supported for this device.";
    		} 
    		
    		// Falling back to TFTP.
    		res += " proceeding with TFTP..$&$";
    		
    		CmCliCyclone cliDriver = new CmCliCyclone(devid, getTracer(), m_privateData);
    		try {
    			
    			cliDriver.loginAuthenticate();
    			res += cliDriver.getSwConfig();	
    		}
    		catch (CfgMgrException e) {
    			cliDriver.logout();
    			throw new CfgMgrException(e.getMessage());
    		}
    		cliDriver.logout();
    	}
    	
    	// Only a result that is exactly this text is raised as an error; in the fallback branch
    	// the text gains the TFTP suffix and then the CLI result, so it never matches there.
    	if ( res.equals("SecureCopy not supported for this device.") ) {
			throw new CfgMgrException(res);
		} 
		    	
		return res;
    }
	
	/**
	 * Mirrors getCycloneSwConfig, with the same option handling and messages, but drives
	 * CmCliTempest.
	 */
	private String getTempestSwConfig(DevID devid, long scpOption)
		throws CfgMgrException{
		
		trace(5, "Invoking CmCyclone: getTempestSwConfig");
		String res = "";
		boolean failedSCP = false;
		
    	boolean scpSupported = true;
    	IFileTransferHandle transferHandle = null;
    	
    	if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
    		// invoke old-style CLI driver.
    		CmCliTempest cliDriver = new CmCliTempest(devid, getTracer(), m_privateData);
    		try {
    			
    			cliDriver.loginAuthenticate();
    			res = cliDriver.getSwConfig();	
    		}
    		catch (CfgMgrException e) {
    			cliDriver.logout();
    			throw new CfgMgrException(e.getMessage());
    		}
    		cliDriver.logout();    		
    	}
    	else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY){
    		transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
    		if ( transferHandle == null) {
    			scpSupported = false;
    			failedSCP = true;
    			res += "SecureCopy not supported for this device.";
    			throw new CfgMgrException(res);
    		} 
    	}
    	else if (  (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|
    			CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) ||
    			(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY |
    			CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ||
    			(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY |
    					CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED |
    					CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ) {
    		transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
    		if ( transferHandle == null) {
    			scpSupported = false;
    			failedSCP = true;
    			res += "SecureCopy not supported for this device.";
    		} 
    		
    		// Falling back to TFTP.
    		res += " proceeding with TFTP..$&$";
    		
    		CmCliTempest cliDriver = new CmCliTempest(devid, getTracer(), m_privateData);
    		try {
    			
    			cliDriver.loginAuthenticate();
    			res += cliDriver.getSwConfig();	
    		}
    		catch (CfgMgrException e) {
    			cliDriver.logout();
    			throw new CfgMgrException(e.getMessage());
    		}
    		cliDriver.logout();
    	}
    	
    	// Same exact-match rule as in getCycloneSwConfig: only the bare not-supported text is
    	// raised here.
    	if ( res.equals("SecureCopy not supported for this device.") ) {
			throw new CfgMgrException(res);
		} 
		    	
		return res;
    }	

	@Override
	public String getOsVersion(DevID devid) throws CfgMgrException
	{
		if ( isTempest(devid) ) {
			return getTempestOsVersion(devid);
		}
		else {
			return getCycloneOsVersion(devid);
		}	

		
	}
	
	/**
	 * Opens a fresh CLI login just for this one query. On failure it logs out and rethrows the
	 * message as a new CfgMgrException.
	 */
	private String getCycloneOsVersion(DevID devid) throws CfgMgrException{
		
		trace(5, "Invoking CmCyclone: getCycloneOsVersion");
		
		String res = null;
		
		// invoke old-style CLI driver.
		CmCliCyclone cliDriver = new CmCliCyclone(devid, getTracer(), m_privateData);
		try {
			
			cliDriver.loginAuthenticate();
			res = cliDriver.getOsVersion();	
		}
		catch (CfgMgrException e) {
			cliDriver.logout();
			throw new CfgMgrException(e.getMessage());
		}
		cliDriver.logout();
		
		return res;
	}	
	
	/**
	 * Tempest counterpart of getCycloneOsVersion, with the same login, query and logout order.
	 */
	private String getTempestOsVersion(DevID devid) throws CfgMgrException{
		
		trace(5, "Invoking CmCyclone: getTempestOsVersion");
		
		String res = null;
		
		// invoke old-style CLI driver.
		CmCliTempest cliDriver = new CmCliTempest(devid, getTracer(), m_privateData);
		try {
			
			cliDriver.loginAuthenticate();
			res = cliDriver.getOsVersion();	
		}
		catch (CfgMgrException e) {
			cliDriver.logout();
			throw new CfgMgrException(e.getMessage());
		}
		cliDriver.logout();
		
		return res;
	}

	public String getRomVersion(DevID devid) throws CfgMgrException
	{
		if ( isTempest(devid)) {
			return getTempestRomVersion(devid);
		}
		else {
			return getCycloneRomVersion(devid);
		}
		
	}

	/**
	 * Same pattern as the OS version helpers, but it asks the CLI for the ROM version.
	 */
	private String getCycloneRomVersion(DevID devid) throws CfgMgrException{
		
		trace(5, "Invoking CmCyclone: getCycloneRomVersion");
		
		String res = null;
		
		// invoke old-style CLI driver.
		CmCliCyclone cliDriver = new CmCliCyclone(devid, getTracer(), m_privateData);
		try {
			
			cliDriver.loginAuthenticate();
			res = cliDriver.getRomVersion();	
		}
		catch (CfgMgrException e) {
			cliDriver.logout();
			throw new CfgMgrException(e.getMessage());
		}
		cliDriver.logout();
		
		return res;
	}
	
	private String getTempestRomVersion(DevID devid) throws CfgMgrException{
		
		trace(5, "Invoking CmCyclone: getTempestRomVersion");
		
		String res = null;
		
		// invoke old-style CLI driver.
		CmCliTempest cliDriver = new CmCliTempest(devid, getTracer(), m_privateData);
		try {
			
			cliDriver.loginAuthenticate();
			res = cliDriver.getRomVersion();	
		}
		catch (CfgMgrException e) {
			cliDriver.logout();
			throw new CfgMgrException(e.getMessage());
		}
		cliDriver.logout();
		
		return res;
	}		
	
	/**
	 * fileName and hostName go unchanged to the chosen CLI driver's sendConfig.
	 */
	@Override
	public String sendConfig(
		DevID devid,
		String fileName,
		String hostName, 
		 long scpOption )
		throws CfgMgrException
		{
		
		if ( isTempest(devid)) {
			return sendTempestConfig(devid, fileName, hostName, scpOption);
		}
		else {
			return sendCycloneConfig(devid, fileName, hostName, scpOption);
		}
		
	}	
	/**
	 * Option handling matches getCycloneSwConfig. In the TFTP paths the CLI pushes the file named
	 * by fileName with hostName.
	 */
	private String sendCycloneConfig(
			DevID devid,
			String fileName,
			String hostName, 
			long scpOption )
			throws CfgMgrException
	{			
		trace(5, "Invoking CmCyclone: sendCycloneConfig");
		String res = "";
		boolean failedSCP = false;
		
    	boolean scpSupported = true;
    	IFileTransferHandle transferHandle = null;
    	
    	if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
    		// invoke old-style CLI driver.
    		CmCliCyclone cliDriver = new CmCliCyclone(devid, getTracer(), m_privateData);
    		try {
    			
    			cliDriver.loginAuthenticate();
    			res = cliDriver.sendConfig(fileName, hostName);	
    		}
    		catch (CfgMgrException e) {
    			cliDriver.logout();
    			throw new CfgMgrException(e.getMessage());
    		}
    		cliDriver.logout();    		
    	}
    	else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY){
    		transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
    		if ( transferHandle == null) {
    			scpSupported = false;
    			failedSCP = true;
    			res += "SecureCopy not supported for this device.";
    			throw new CfgMgrException(res);
    		} 
    	}
    	else if (  (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|
    			CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) ||
    			(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY |
    			CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ||
    			(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY |
    					CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED |
    					CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ) {
    		transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
    		if ( transferHandle == null) {
    			scpSupported = false;
    			failedSCP = true;
    			res += "SecureCopy not supported for this device.";
    		} 
    		
    		// Falling back to TFTP.
    		res += " proceeding with TFTP..$&$";
    		
    		CmCliCyclone cliDriver = new CmCliCyclone(devid, getTracer(), m_privateData);
    		try {
    			
    			cliDriver.loginAuthenticate();
    			res += cliDriver.sendConfig(fileName, hostName);	
    		}
    		catch (CfgMgrException e) {
    			cliDriver.logout();
    			throw new CfgMgrException(e.getMessage());
    		}
    		cliDriver.logout();
    	}
    	
    	if ( res.equals("SecureCopy not supported for this device.") ) {
			throw new CfgMgrException(res);
		} 
		    	
		return res;
	};
	
	
	/**
	 * Tempest version of sendCycloneConfig, with identical branching and messages.
	 */
	private String sendTempestConfig(
			DevID devid,
			String fileName,
			String hostName, 
			long scpOption )
			throws CfgMgrException
	{			
		trace(5, "Invoking CmCyclone: sendTempestConfig");
		String res = "";
		boolean failedSCP = false;
		
    	boolean scpSupported = true;
    	IFileTransferHandle transferHandle = null;
    	
    	if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
    		// invoke old-style CLI driver.
    		CmCliTempest cliDriver = new CmCliTempest(devid, getTracer(), m_privateData);
    		try {
    			
    			cliDriver.loginAuthenticate();
    			res = cliDriver.sendConfig(fileName, hostName);	
    		}
    		catch (CfgMgrException e) {
    			cliDriver.logout();
    			throw new CfgMgrException(e.getMessage());
    		}
    		cliDriver.logout();    		
    	}
    	else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY){
    		transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
    		if ( transferHandle == null) {
    			scpSupported = false;
    			failedSCP = true;
    			res += "SecureCopy not supported for this device.";
    			throw new CfgMgrException(res);
    		} 
    	}
    	else if (  (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|
    			CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) ||
    			(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY |
    			CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ||
    			(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY |
    					CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED |
    					CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ) {
    		transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
    		if ( transferHandle == null) {
    			scpSupported = false;
    			failedSCP = true;
    			res += "SecureCopy not supported for this device.";
    		} 
    		
    		// Falling back to TFTP.
    		res += " proceeding with TFTP..$&$";
    		
    		CmCliTempest cliDriver = new CmCliTempest(devid, getTracer(), m_privateData);
    		try {
    			
    			cliDriver.loginAuthenticate();
    			res += cliDriver.sendConfig(fileName, hostName);	
    		}
    		catch (CfgMgrException e) {
    			cliDriver.logout();
    			throw new CfgMgrException(e.getMessage());
    		}
    		cliDriver.logout();
    	}
    	
    	// Only reached with the bare text if no fallback branch ran, because the fallback always
    	// appends more text.
    	if ( res.equals("SecureCopy not supported for this device.") ) {
			throw new CfgMgrException(res);
		} 
		    	
		return res;
	};
	

	@Override
	public boolean waitForReboot(DevID devid, long timeout)
		throws CfgMgrException
	{
		return waitForDeviceReboot(devid, timeout);
	}

	/**
	 * Uses SNMP precense to determine if device has rebooted
	 * @param devid
	 * @param timeout
	 */
	private boolean waitForDeviceReboot(DevID devid, long timeout)
		throws CfgMgrException
	{
		trace(
			7,
			"CmCyclone::waitForReboot"
				+ " devid="
				+ devid.toString()
				+ " \ttimeout="
				+ timeout );
		
		// Initial wait to give device time to start rebooting
		try
		{
			// An interrupt during this sleep is swallowed, and polling starts at once.
			Thread.sleep( INITIAL_WAIT );	
		}
		catch ( InterruptedException ie )
		{
		}
		
		int loop = 0;
		boolean bDevReady=false;
		long t1 = System.currentTimeMillis();
		long t2 = System.currentTimeMillis();
		long elapsed = t2 - t1;
		// Each pass costs one getSysOID attempt plus TRY_PERIOD. With timeout 60000 and quick
		// failures, that gives about 30 attempts.
		while ( !bDevReady  &&  elapsed < timeout )
		{
			loop++;
			try
			{
				// Any successful SNMP read of the system OID counts as the device being back. An
				// IOException just means another round.
				getSysOID( devid );
				trace( 5, "CmCyclone::waitForReboot returned " );
				bDevReady = true;
			}
			catch ( IOException e )
			{
				trace(
					8,
					"CmCyclone::waitForReboot waiting for reboot: "
						+ "attempt=" + loop
						+ " Elapsed=" + elapsed);		
			}
			
			try
			{
				// The 2-second sleep also runs after a successful poll, so a ready device still
				// adds TRY_PERIOD before the method returns.
				Thread.sleep( TRY_PERIOD );	
			}
			catch ( InterruptedException ie )
			{
			}
			
			t2 = System.currentTimeMillis();
			elapsed = t2 - t1;
		}
		
		trace(
			7,
			"CmCyclone::waitForReboot "
				+ "Complete bDevRead=" + bDevReady
				+ " \tElapsed=" + elapsed );
		
		return bDevReady;
	}
	


	/**
	 * Always returns null for any config text and old address.
	 */
	@Override
	public String extractIpAddress(String config, String oldIpAddress)
	{
		return null;
	}
	
	/**
	 * Uses SNMP to quickly check if Tempest, return false on Cyclone
	 * @param devid
	 * @return boolean
	 */
	public boolean isTempest(DevID devid) 
	{
		boolean bIsTempest = true;
		try
		{
			// It opens and closes its own SNMP session. Any session a caller opened beforehand is
			// closed by close() here.
			open(devid);
			Msg req = m_snmp.createMsg(m_ftarget);
			req.getPdu().addOid(OID_hpicfBridgeRstpForceVersion);

			Msg resp = m_snmp.get(m_ftarget, req);
			
			if(! resp.isOk()){
				bIsTempest = false;
				trace(5, "Detected as Cyclone device");
			}
			else {
				// The value of the probed OID is only traced. Any OK answer means Tempest,
				// whatever the number.
				int nValue = resp.getPdu().getVal(0).asInt();
				trace(5, "Detected as Tempest device:" +  nValue);
			}
			
			
			
		}
		catch (IOException ioe)
		{
			
		}
		// close() runs after the normal path and after the swallowed IOException.
		close();		
		
		return bIsTempest;
		
	}
	
	///////////////////////////////////////////////////////////////
	// This main() is for test purposes
	///////////////////////////////////////////////////////////////
	public static void main(String[] args)
	{
		// Expects a host name or address as the first argument. It resolves it, builds a DevID
		// with no second parameter and prints the hardware inventory.
		String ipAddr = args[0];

		try
		{
			InetAddress addr =
				InetAddress.getByName(ipAddr);
			DevID devid = new DevID(addr, null);

			CmCyclone driver = new CmCyclone();

			driver.setTracer(new RunnerTracer());

			System.out.println("getHwConfig(): "+ driver.getHwConfig(devid));

		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (CfgMgrException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns a session that is already logged in. Unlike the one-shot helpers, nothing here logs
	 * out, so ending the session is left to the caller.
	 */
	@Override
	public AbstractDeviceCliSession openSession(DevID devid)
	throws CfgMgrException {
		
		AbstractDeviceCliSession cliDriver;
		if ( isTempest(devid)) {
			cliDriver = openTempestSession(devid);
		}
		else {
			cliDriver = openCycloneSession(devid);
		}
		return cliDriver;
	}		
	
	private AbstractDeviceCliSession openCycloneSession(DevID devid)
	throws CfgMgrException {
		
		CmCliCyclone cliDriver = new CmCliCyclone(devid, getTracer(), m_privateData);
		cliDriver.loginAuthenticate();
		return cliDriver;
	}		
	
	private AbstractDeviceCliSession openTempestSession(DevID devid)
	throws CfgMgrException {
		
		CmCliTempest cliDriver = new CmCliTempest(devid, getTracer(), m_privateData);
		cliDriver.loginAuthenticate();		
		return cliDriver;
	}



	/**
	 * A tracer class to apply during offline testing
	 */
	private static class RunnerTracer implements TracerIF
	{
		@Override
		public void trace(int severity, String content){
			System.out.println(content);
		}
		
		@Override
		public void stackTrace(int severity, String msg, java.lang.Throwable t)		
		{
			// The message is printed first, then the stack trace when a Throwable is given.
			System.out.println(msg);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}
}
