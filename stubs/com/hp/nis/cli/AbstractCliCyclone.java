package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * Stand-in for the configuration-manager server's AbstractCliCyclone: the telnet CLI session with
 * a Cyclone or Tempest switch, on TCP port 23 of the device address, over commons-net
 * TelnetClient. A read ends once one of its patterns is found and the switch has been silent for
 * a settle time, so that a prompt that comes before the command's own reply does not end it.
 */
public abstract class AbstractCliCyclone extends AbstractDeviceCliSession
{
	protected static final String STR_NOPAGE = "\n terminal length 0";
	protected static final String STR_CONFIG = "\n configure terminal";
	protected static final String STR_ENABLE = "\n enable";

	private static final int TELNET_PORT = 23;
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;
	private static final int SETTLE_MILLIS = 500;
	private static final long READ_TIMEOUT_MILLIS = 30000;
	private static final Pattern s_usernamePattern = Pattern.compile("Username:");
	private static final Pattern s_passwordPattern = Pattern.compile("Password:");

	protected TracerIF m_t;
	protected Pattern m_sentinalPattern;
	protected boolean m_echo = true;
	private DevID m_devid;
	private TelnetClient m_telnet = new TelnetClient();

	public AbstractCliCyclone(DevID devid, TracerIF t, PropertyDB privateData) throws CfgMgrException
	{
		m_devid = devid;
		m_t = t;
		m_sentinalPattern = Pattern.compile(getSentinal());
	}

	/**
	 * @return the regex of the switch prompt, anchored at the end of the text read
	 */
	public String getSentinal()
	{
		return "[>#] ?$";
	}

	/**
	 * Connects and answers the Username and Password prompts with the manager credentials
	 *
	 * @throws CfgMgrException when the switch can't be reached or refuses the login
	 */
	public void login() throws CfgMgrException
	{
		trace(8, "AbstractCliCyclone::login " + m_devid);
		try {
			m_telnet.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			m_telnet.setDefaultTimeout(SETTLE_MILLIS);
			m_telnet.connect(m_devid.getAddress(), TELNET_PORT);
		}
		catch (IOException ioe) {
			stackTrace(5, "AbstractCliCyclone::login: connect failed: " + m_devid, ioe);
			throw new CfgMgrException("AbstractCliCyclone::login: connect failed: " + ioe.getMessage(), 0);
		}
		telnetRead(s_usernamePattern);
		telnetWrite(m_devid.getMgrUsername() + '\r');
		telnetRead(s_passwordPattern);
		try {
			// The password is the one write that is not traced.
			write(m_devid.getMgrPassword() + '\r');
		}
		catch (IOException ioe) {
			throw new CfgMgrException("AbstractCliCyclone::login: " + ioe.getMessage(), 0);
		}
		Pattern termPattern[] = { m_sentinalPattern, s_usernamePattern };
		String res = telnetRawRead(termPattern);
		if (!m_sentinalPattern.matcher(res).find() || s_usernamePattern.matcher(res).find()) {
			trace(5, "AbstractCliCyclone::login refused: " + m_devid);
			throw new CfgMgrException("AbstractCliCyclone::login: login refused by " + m_devid, 0);
		}
	}

	/**
	 * Logs in, then enables, turns paging off and enters config mode
	 *
	 * @throws CfgMgrException
	 */
	public void loginAuthenticate() throws CfgMgrException
	{
		login();
		Pattern termPattern[] = { m_sentinalPattern };
		termPatternSet(STR_ENABLE + '\r', termPattern);
		termPatternSet(STR_NOPAGE + '\r', termPattern);
		termPatternSet(STR_CONFIG + '\r', termPattern);
	}

	/**
	 * Sends logout and disconnects; I/O errors are swallowed, since after a reload the switch
	 * has already closed the connection.
	 */
	@Override
	public void logout()
	{
		trace(8, "AbstractCliCyclone::logout " + m_devid);
		if (!m_telnet.isConnected()) {
			return;
		}
		try {
			write("logout\r");
		}
		catch (IOException ioe) {
			trace(8, "AbstractCliCyclone::logout: " + ioe);
		}
		try {
			m_telnet.disconnect();
		}
		catch (IOException ioe) {
			trace(8, "AbstractCliCyclone::logout: " + ioe);
		}
	}

	/**
	 * Writes the text as given
	 */
	protected void telnetWrite(String text) throws CfgMgrException
	{
		trace(8, "AbstractCliCyclone::telnetWrite [" + text + "]");
		try {
			write(text);
		}
		catch (IOException ioe) {
			stackTrace(5, "AbstractCliCyclone::telnetWrite failed: " + m_devid, ioe);
			throw new CfgMgrException("AbstractCliCyclone::telnetWrite: " + ioe.getMessage(), 0);
		}
	}

	private void write(String text) throws IOException
	{
		OutputStream out = m_telnet.getOutputStream();
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	protected String telnetRead(Pattern termPattern) throws CfgMgrException
	{
		Pattern termPatterns[] = { termPattern };
		return telnetRawRead(termPatterns);
	}

	/**
	 * Reads until one of the patterns is found and nothing more arrives for the settle time, or
	 * until the end of the stream
	 *
	 * @return all that was read
	 * @throws CfgMgrException when no pattern is found in time, or on an I/O error
	 */
	protected String telnetRawRead(Pattern termPattern[]) throws CfgMgrException
	{
		StringBuilder res = new StringBuilder();
		InputStream in = m_telnet.getInputStream();
		long deadline = System.currentTimeMillis() + READ_TIMEOUT_MILLIS;
		while (true) {
			try {
				int ch = in.read();
				if (ch < 0) {
					break;
				}
				res.append((char) ch);
				continue;
			}
			catch (InterruptedIOException iioe) {
				// Nothing arrived for the settle time.
			}
			catch (IOException ioe) {
				stackTrace(5, "AbstractCliCyclone::telnetRawRead failed: " + m_devid, ioe);
				throw new CfgMgrException("AbstractCliCyclone::telnetRawRead: " + ioe.getMessage(), 0);
			}
			if (matchesAny(res, termPattern)) {
				break;
			}
			if (System.currentTimeMillis() > deadline) {
				trace(5, "AbstractCliCyclone::telnetRawRead timed out: [" + res + "]");
				throw new CfgMgrException("AbstractCliCyclone::telnetRawRead: no prompt from " + m_devid, 0);
			}
		}
		trace(8, "AbstractCliCyclone::telnetRawRead [" + res + "]");
		return res.toString();
	}

	private static boolean matchesAny(CharSequence text, Pattern termPattern[])
	{
		for (Pattern pattern : termPattern) {
			if (pattern.matcher(text).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the command as given, then reads up to one of the patterns. The echo is kept.
	 */
	protected String termPatternSet(String cliCmd, Pattern termPattern[]) throws CfgMgrException
	{
		telnetWrite(cliCmd);
		return telnetRawRead(termPattern);
	}

	protected void trace(int level, String msg)
	{
		m_t.trace(level, msg);
	}

	protected void stackTrace(int level, String msg, Throwable t)
	{
		m_t.stackTrace(level, msg, t);
	}
}
