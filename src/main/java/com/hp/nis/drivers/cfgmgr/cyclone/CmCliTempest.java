/*
 * Drives one switch's command line through the session AbstractCliCyclone provides, reading each
 * reply until the prompt from getSentinal() or an expected word appears. The version queries,
 * getSwConfig and sendCLICommand each also send an exit line. Version queries keep the token after
 * the third "version" word of the reply, and sendCLICommand drops the echo line and the closing
 * prompt line. getSwConfig has the switch copy its running configuration by TFTP to this host's
 * address, waits, then reads, deletes and returns ./data/download/syscfg. sendConfig has the
 * switch copy a local file into startup-config, writes memory, reloads and polls until that file
 * can be deleted; as main shows, login precedes these calls and logout follows.
 */
package com.hp.nis.drivers.cfgmgr.cyclone;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCliCyclone;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmCliTempest extends AbstractCliCyclone {
	private final static String       CLI_CMD_SHOW_OS_VERSION       = "\n show version | grep Version";
	private final static String       CLI_CMD_SHOW_ROM_VERSION      = "\n show version | grep Bootloader Version";
	private final static String       CLI_CMD_TFTP_CONFIG           = "cmdTFTPConfig";
	private static final String CLI_USERNAME_PATTERN = "usernamePattern";
	private static final String CLI_PASSWORD_PATTERN = "passwordPattern";
	protected static final String STR_NOPAGE = "\n terminal length 0";
	protected static final String STR_CONFIG = "\n configure terminal";
	protected static final String STR_ENABLE = "\n enable";

	/**
	 * Name the switch is told to give its running configuration on the TFTP server, and the file
	 * getSwConfig then reads from ./data/download.
	 */
	private final static String RUNNING_CONFIG_FILENAME = "syscfg";
	/**
	 * Pause in getSwConfig between the "Sent" reply and opening the local file.
	 */
	private final static int    UPLOAD_WAIT_MILLIS      = 3000;
	/**
	 * Pause before each delete attempt in sendConfig's polling loop.
	 */
	private final static int    DOWNLOAD_WAIT_MILLIS    = 10000;

	public CmCliTempest(DevID devid, TracerIF t, PropertyDB privateData) throws CfgMgrException {
		super(devid, t, privateData);
	}

	// ================================================================================================================
	// Public API
	// ================================================================================================================

	// -------------------------------------------------
	/**
	 * Commit configuration
	 *
	 * @throws CfgMgrException
	 */
	public String commit() throws CfgMgrException {

		String temp = "";
		// "write memory" and a "y" line answering its confirmation go out as one command; the call
		// below adds a leading newline and one more carriage return.
		String cliCmd = "write memory\r"+"y" + '\r';
		Pattern termPattern[] = new Pattern[1];
		termPattern[0] = Pattern.compile(getSentinal());
		String result = termPatternSet("\n" + cliCmd + '\r', termPattern);

		// We assume that the first token is the command itself and the second last  
		// token is the prompt. The prompt is garbage data which we do not want.
		if (result != null) {
			// The reply is cut after the first place the whole two-line command appears; if it is
			// not found, indexOf gives -1 and the cut starts at cliCmd.length() - 1.
			int idx = result.indexOf(cliCmd);
			idx += cliCmd.length();
			result = result.substring(idx, result.length());

		}

		StringTokenizer strTokenizer = new StringTokenizer(result, "\n");
		int nCountTokens = 0;
		int tempCountTokens = 0;
		int nCount = 0;

		nCountTokens = strTokenizer.countTokens();

		//2 = omit 1st line(cmd itself) and last line (switch prompt)
		if (nCountTokens > 2) {
			temp = "";
			tempCountTokens = nCountTokens - 2;
			nCount = 0;
			while (strTokenizer.hasMoreElements()) {
				String strT = strTokenizer.nextToken("\n");
				if (nCount >= tempCountTokens) {
					break;
				}
				temp = temp.concat(strT + "\n");
				nCount++;
			}
		}
		// The reply is returned as cut above, with no lines removed.
		return result;

	}

	public String getOsVersion() throws CfgMgrException {
		String cliResult = "";
		Pattern termPattern[] = new Pattern[1];
		termPattern[0] = Pattern.compile(getSentinal());
		// The " exit" line goes out in the same write as the show command; the trimmed reply then
		// goes to parseForVersion.
		cliResult = termPatternSet(CLI_CMD_SHOW_OS_VERSION + '\r'+" exit" + '\r', termPattern);

		cliResult = parseForVersion(cliResult.trim());
		return cliResult;
	}

	private String extractString(String command, String cliResult) {
		String res = "";
		if (cliResult != null) {
			int idx = cliResult.indexOf(command);
			idx += command.length();
			cliResult = cliResult.substring(idx, cliResult.length());
			res = cliResult;
		}
		return res;
	}

	private String parseForVersion(String resp) {
		String result = "";
		String res = "";
		// Splits on whitespace and counts case-insensitive "version" tokens, returning the token
		// after the third, or "" if there are fewer than three. Example: "show version | grep
		// Version Software Version 2.1" yields "2.1". If the third match is the last token,
		// nextToken throws NoSuchElementException.
		StringTokenizer strTokenizer = new StringTokenizer(resp);
		int count = 1;
		while (strTokenizer.hasMoreElements()) {
			res = strTokenizer.nextToken();
			if (res.equalsIgnoreCase("version")) {
				// Compared before incrementing, so the test passes on the third match.
				if (count++ == 3) {
					result = strTokenizer.nextToken();
					break;
				}
			}
		}
		return result;
	}

	public String getRomVersion() throws CfgMgrException {
		String cliResult = "";
		Pattern termPattern[] = new Pattern[1];
		termPattern[0] = Pattern.compile(getSentinal());
		cliResult = termPatternSet(CLI_CMD_SHOW_ROM_VERSION + '\r' + " exit" + '\r', termPattern);

		// Parsed by parseForVersion, so the same third-"version" rule picks the result.
		cliResult = parseForVersion(cliResult.trim());
		return cliResult;
	}

	private String parseForRomVersion(String resp) {
		String result = "";
		String res = "";
		boolean found = false;
		StringTokenizer strTokenizer = new StringTokenizer(resp, "\r");
		while (strTokenizer.hasMoreElements()) {
			res = strTokenizer.nextToken();
			if (res.startsWith("Bootloader")) {
				StringTokenizer strTokenizerLine = new StringTokenizer(res);
				while (strTokenizerLine.hasMoreElements()) {
					res = strTokenizerLine.nextToken();
					if (res.equalsIgnoreCase("version")) {
						if (strTokenizerLine.hasMoreElements()) {
							result = strTokenizerLine.nextToken();
							found = true;
							break;
						}
					}
				}
				if (found) {
					break;
				}
			}
		}
		return result;
	}

	public String getSwConfig() throws CfgMgrException {
		String cliResult = null;
		String hostAddress = null;
		Pattern termPattern[] = new Pattern[2];
		termPattern[0] = Pattern.compile("Sent");
		termPattern[1] = Pattern.compile(getSentinal());
		try {
			// The switch is pointed at this host's own address; failure to resolve it becomes code
			// 17.
			InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
			hostAddress = tftpServerAddress.getHostAddress();
		} catch (UnknownHostException uhe) {
			stackTrace(5, "CmCliTempest::getSwConfig: failed", uhe);
			throw new CfgMgrException("CmCliTempest::getSwConfig: failed", 17);
		}

		cliResult = termPatternSet("\n end \rcopy running-config tftp://" + hostAddress + "/" + RUNNING_CONFIG_FILENAME + '\r' + " exit" + '\r', termPattern);

		Matcher matcher = termPattern[0].matcher(cliResult);
		// Only a reply containing "Sent" counts as success; otherwise the string "Failure" is
		// returned rather than thrown.
		if (!matcher.find()) {
			return "Failure";
		}
		m_t.trace(8, "CmCliTempest::getSwConfig: result: [" + cliResult + "]");

		String localFileName = "./data/download/" + RUNNING_CONFIG_FILENAME;
		m_t.trace(8, "CmCliTempest::getSwConfig: wait for upload to compete");
		try {
			Thread.sleep(UPLOAD_WAIT_MILLIS);
		} catch (Exception e) {
		}

		m_t.trace(8, "CmCliTempest::getSwConfig: local file: [" + localFileName + "]");

		byte[] b = null;
		try {
			File f = new File(localFileName);
			FileInputStream fis = new FileInputStream(f);
			// One read call fills a buffer sized from the file length; a missing file fails in the
			// stream constructor and is rethrown below with code 0.
			b = new byte[(int) f.length()];
			m_t.trace(8, "CmCliTempest::getSwConfig: decoded size: [" + f.length() + "]");

			fis.read(b);
			fis.close();
			// A failed delete throws here, is caught just below and is rethrown as a new
			// CfgMgrException carrying its message.
			if (!f.delete()) {
				throw new CfgMgrException("CmCliTempest::getSwConfig: failed", 0);
			}
		} catch (Exception e) {
			stackTrace(8, "CmCliTempest::getSwConfig: error", e);
			throw new CfgMgrException("CmCliTempest::getSwConfig: " + e.getMessage(), 0);
		}

		// Bytes are decoded with the platform default charset.
		String encodedConfig = new String(b);
		m_t.trace(8, "CmCliTempest::getSwConfig: encoded config size [" + encodedConfig.length() + "]");
		return encodedConfig;
	}

	/**
	 * Send Sofware configuration to switch
	 *
	 * @param fileName
	 * @param hostName
	 * @return
	 * @throws CfgMgrException
	 */
	public String sendConfig(String fileName, String hostName) throws CfgMgrException {
		String cliResult = null;
		String hostAddress = null;
		char[] cbuf = null;
		File f = null;
		// Relative to the process working directory, the same folder getSwConfig reads from.
		String localFileName = "./data/download/" + fileName;
		trace(5, "localFileName: config size: " + localFileName);
		try {
			f = new File(localFileName);
			// The file is read only to trace its size; a missing or unreadable file stops the push
			// with code 18 before any command is sent.
			cbuf = new char[(int) f.length()];
			FileReader reader = new FileReader(f);
			reader.read(cbuf);
			reader.close();

			byte[] buf = new String(cbuf).getBytes();        //Decoding not required.
			trace(8, "CmCliTempest: sendConfig: Decoded config size: " + buf.length);
		} catch (FileNotFoundException fnfe) {
			stackTrace(5, "CmCliTempest: sendConfig: Error retrieving tftp file: " + localFileName, fnfe);
			throw new CfgMgrException("Error retrieving TFTP'd file: " + fnfe.toString(), 18);
		} catch (IOException ioe) {
			stackTrace(5, "CmCliTempest: sendConfig: Error reading tftp'd file: " + localFileName, ioe);
			throw new CfgMgrException("Error reading TFTP'd file: " + ioe.toString(), 18);
		}

		try {
			InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
			hostAddress = tftpServerAddress.getHostAddress();
		} catch (UnknownHostException uhe) {
			stackTrace(5, "CmCliTempest::sendConfig: failed", uhe);
			throw new CfgMgrException("CmCliTempest::sendConfig: failed", 17);
		}

		m_t.trace(5, "CmCliTempest::sendConfig filename=" + fileName);
		Pattern currentPattern[] = new Pattern[2];
		currentPattern[0] = Pattern.compile("Received");
		currentPattern[1] = Pattern.compile(getSentinal());
		// The copy goes straight into startup-config, with "y \r" answering the overwrite prompt.
		// Only once the switch reports it "Received" does write memory follow, and once its prompt
		// is back a reload confirmed with "y". Without a "Received" line the result is "Failure".
		cliResult = termPatternSet("\n end\r" + "copy tftp://" + hostAddress + "/" + fileName + " " + "startup-config" + '\r' + "y \r", currentPattern);
		Matcher matcher = currentPattern[0].matcher(cliResult);
		if (!matcher.find()) {
			return "Failure";
		}
		// Written as "write memory" with a carriage return only; the reply is not checked.
		termPatternSet("write memory"+'\r', currentPattern) ;
		telnetWrite("\n reload \r"+"y" + '\r');

		boolean done = false;
		int tries = 0;
		// Up to 5 tries, 10 s apart, to delete the local file that the switch has received.
		do {
			try {
				Thread.sleep(DOWNLOAD_WAIT_MILLIS);
			} catch (Exception e) {
			}
			// Success means only that the local file could be removed.
			done = f.delete();
			tries++;
			if( done) {
				return "Success:";
			}
		} while (tries != 5);
		m_t.trace(5, "Throwing CmCliTempest::sendConfig: failed to");
		throw new CfgMgrException("CmCliTempest::sendConfig: failed to delete temporary decoded file", 0);
	}

	/**
	 * Writes the command with a carriage return and reads up to m_sentinalPattern. With m_echo
	 * set, exactly cliCmd.length() characters are cut from the front, so "show x" with reply "show
	 * x\r\nok" gives "\r\nok"; a reply shorter than the command comes back whole.
	 */
	protected String rawGet(String cliCmd) throws CfgMgrException {
		telnetWrite(cliCmd + '\r');
		String res = telnetRead(m_sentinalPattern);
		if (m_echo) {
			if (res.length() >= cliCmd.length()) {
				res = res.substring(cliCmd.length());
			}
		}

		return res;
	}

	/**
	 * Plain delegate to rawGet: no leading newline, no line trimming and no exit, unlike
	 * sendCLICommand.
	 */
	public String get(String newCliCmd) throws CfgMgrException {
		return rawGet(newCliCmd);
	}

	/**
	 * Same echo cut as rawGet, but read with telnetRawRead against the caller's patterns.
	 */
	public String termPatternSet1(String cliCmd, Pattern termPattern[]) throws CfgMgrException {

		telnetWrite(cliCmd + '\r');
		String res = telnetRawRead(termPattern);
		if (m_echo) {
			if (res.length() >= cliCmd.length()) {
				res = res.substring(cliCmd.length());
			}
		}

		return res;
	}

	/**
	 * API for sending CLI commands to Tempest switches
	 *
	 * @param cliCmd
	 * @return
	 * @throws CfgMgrException
	 */
	public String sendCLICommand(String cliCmd) throws CfgMgrException {
		String temp = "";
		Pattern termPattern[] = new Pattern[1];
		termPattern[0] = Pattern.compile(getSentinal());
		String result = termPatternSet("\n" + cliCmd + '\r', termPattern);

		// We assume that the first token is the command itself and the second last  
		// token is the prompt. The prompt is garbage data which we do not want.
		if (result != null) {
			// If the command text is not found, indexOf gives -1 and the cut starts at
			// cliCmd.length() - 1.
			int idx = result.indexOf(cliCmd);
			idx += cliCmd.length();
			result = result.substring(idx, result.length());

		}

		// StringTokenizer skips empty lines, so blank lines do not count toward the two that are
		// dropped.
		StringTokenizer strTokenizer = new StringTokenizer(result, "\n");
		int nCountTokens = 0;
		int tempCountTokens = 0;
		int nCount = 0;

		nCountTokens = strTokenizer.countTokens();

		//2 = omit 1st line(cmd itself) and last line (switch prompt)
		if (nCountTokens > 2) {
			temp = "";
			// Example: the tokens "rest of echo", "a", "b" and "prompt" give 4, so 2 are kept and
			// the result is "a\nb\n".
			tempCountTokens = nCountTokens - 2;
			nCount = 0;
			// The first token is what is left of the command's echo line.
			strTokenizer.nextToken("\n");
			while (strTokenizer.hasMoreElements()) {
				String strT = strTokenizer.nextToken("\n");
				if (nCount >= tempCountTokens) {
					break;
				}
				temp = temp.concat(strT + "\n");
				nCount++;
			}
		}
		// Sent after the reply has been trimmed, with the same prompt pattern; its own reply is
		// discarded, so each call that returns has also sent an exit.
		termPatternSet("\n exit\r", termPattern);

		return temp;
	}
	private static boolean s_bIsOperator = true;

	public static void main(String[] args) {
		// A missing args[0] throws ArrayIndexOutOfBoundsException, which is not caught; only
		// lookup and driver errors are.
		String ipAddr = args[0];
		try {
			InetAddress addr = InetAddress.getByName(ipAddr);
			DevID devid = new DevID(addr, null);
			devid.setMgrUsername("admin");
			devid.setMgrPasswod("admin");

			CmCliTempest cliDriver = new CmCliTempest(devid, new RunnerTracer(), null);
			cliDriver.login();

			// The reply is discarded; output appears only through what the driver traces.
			cliDriver.sendCLICommand("show users");
			cliDriver.logout();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (CfgMgrException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints every message to standard output regardless of severity; stackTrace also prints the
	 * throwable's trace to standard error.
	 */
	private static class RunnerTracer implements TracerIF {

		@Override
		public void trace(int severity, String content) {
			System.out.println(content);

		}

		@Override
		public void stackTrace(int severity, String msg, Throwable t) {
			System.out.println(msg);
			t.printStackTrace();

		}
	}
}
