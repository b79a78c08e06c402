/*
 * Serves a switch's telnet CLI and SNMP v2c agent on one address, taking the login, command
 * replies and SNMP objects from a properties file and keeping the running config in memory. The
 * constructor loads the properties and must come before start(), which opens both listeners;
 * stop() closes them and waits for the accept thread. Each telnet connection runs on its own
 * daemon thread with its own CliSession, and m_runningConfig is the one state the sessions share.
 * It is volatile, so a config copied in by TFTP in one session is what the next session sends out.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A plain stand-in for a Cyclone or Tempest switch, not its software: on one loopback address it
 * serves a telnet CLI on TCP 23 and an SNMP v2c agent on UDP 161, and answers from a properties
 * file. Configurations travel by TFTP to and from the host that a copy command names.
 *
 * Usage: SwitchStandIn address propertiesFile
 */
public class SwitchStandIn implements CommandResponder
{
	private static final int TELNET_PORT = 23;
	private static final int SNMP_PORT = 161;
	private static final int TFTP_PORT = 69;
	private static final Duration TFTP_TIMEOUT = Duration.ofSeconds(1);
	private static final int TFTP_MAX_TIMEOUTS = 3;
	private static final String OID_PREFIX = "oid.";
	private static final String CRLF = "\r\n";
	private static final int IAC = 255;
	private static final int SB = 250;
	private static final int SE = 240;
	private static final int WILL = 251;
	private static final int DONT = 254;
	private static final Pattern s_grep = Pattern.compile("(.*?)\\s*\\|\\s*grep\\s+(.*)");
	private static final Pattern s_copyToTftp = Pattern.compile("copy running-config tftp://([^/\\s]+)/(\\S+)");
	private static final Pattern s_copyFromTftp = Pattern.compile("copy tftp://([^/\\s]+)/(\\S+)\\s+\\S+");

	private InetAddress m_address;
	private Properties m_props = new Properties();
	private TreeMap<OID, Variable> m_mib = new TreeMap<>();
	private volatile String m_runningConfig;
	private ServerSocket m_server;
	private Thread m_acceptor;
	private Snmp m_snmp;

	public SwitchStandIn(String address, String propertiesFile) throws IOException
	{
		m_address = InetAddress.getByName(address);
		try (Reader reader = new FileReader(propertiesFile, StandardCharsets.UTF_8)) {
			m_props.load(reader);
		}
		m_runningConfig = m_props.getProperty("config");
		for (String key : m_props.stringPropertyNames()) {
			if (key.startsWith(OID_PREFIX)) {
				String value = m_props.getProperty(key);
				m_mib.put(new OID(key.substring(OID_PREFIX.length())),
					value.matches("-?\\d+") ? new Integer32(Integer.parseInt(value)) : new OctetString(value));
			}
		}
	}

	/**
	 * Starts serving telnet and SNMP
	 */
	public void start() throws IOException
	{
		m_server = new ServerSocket();
		m_server.setReuseAddress(true);
		m_server.bind(new InetSocketAddress(m_address, TELNET_PORT));
		m_snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(m_address, SNMP_PORT)));
		m_snmp.addCommandResponder(this);
		m_snmp.listen();
		m_acceptor = new Thread(this::acceptSessions, "telnet " + m_address.getHostAddress());
		m_acceptor.start();
	}

	/**
	 * Stops serving, once the telnet port is free again; sessions already open run on until their
	 * peer leaves
	 */
	public void stop() throws IOException
	{
		m_server.close();
		m_snmp.close();
		try {
			// The port is let go only when the thread blocked in accept() has left it.
			m_acceptor.join();
		}
		catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	private void acceptSessions()
	{
		while (!m_server.isClosed()) {
			try {
				Socket socket = m_server.accept();
				Thread session = new Thread(() -> serveSession(socket), "session " + socket.getRemoteSocketAddress());
				session.setDaemon(true);
				session.start();
			}
			catch (IOException ioe) {
				// The server socket was closed by stop().
			}
		}
	}

	/**
	 * Answers an SNMP GET or GETNEXT from the objects of the properties file
	 */
	@Override
	public <A extends Address> void processPdu(CommandResponderEvent<A> event)
	{
		PDU pdu = event.getPDU();
		String community = new String(event.getSecurityName(), StandardCharsets.ISO_8859_1);
		// Only GET and GETNEXT are answered; a GETBULK or SET gets no reply at all here, whereas a
		// standard SNMP v2c agent answers GETBULK.
		if (pdu == null || !community.equals(m_props.getProperty("community"))
			|| (pdu.getType() != PDU.GET && pdu.getType() != PDU.GETNEXT)) {
			return;
		}
		List<VariableBinding> answer = new ArrayList<>();
		for (VariableBinding vb : pdu.getVariableBindings()) {
			if (pdu.getType() == PDU.GET) {
				Variable value = m_mib.get(vb.getOid());
				answer.add(new VariableBinding(vb.getOid(), (value == null) ? Null.noSuchObject : value));
			}
			else {
				Map.Entry<OID, Variable> next = m_mib.higherEntry(vb.getOid());
				answer.add((next == null) ? new VariableBinding(vb.getOid(), Null.endOfMibView)
					: new VariableBinding(next.getKey(), next.getValue()));
			}
		}
		pdu.setVariableBindings(answer);
		pdu.setType(PDU.RESPONSE);
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
				event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), pdu,
				event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		}
		catch (MessageException me) {
			System.err.println("SwitchStandIn: SNMP response failed: " + me);
		}
		event.setProcessed(true);
	}

	/**
	 * One telnet CLI session: login, then one command a line until reload or logout
	 */
	private void serveSession(Socket socket)
	{
		try (Socket s = socket) {
			CliSession session = new CliSession(s);
			session.write("Username: ");
			String username = session.readLine();
			session.write(username + CRLF + "Password: ");
			String password = session.readLine();
			if (!m_props.getProperty("username").equals(username)
				|| !m_props.getProperty("password").equals(password)) {
				session.write(CRLF + "Invalid username or password" + CRLF);
				return;
			}
			session.write(CRLF + session.prompt());
			String line;
			while ((line = session.readLine()) != null) {
				session.write(line + CRLF);
				String command = line.trim();
				if (command.equals("reload") || command.equals("logout")) {
					return;
				}
				StringBuilder reply = new StringBuilder();
				for (String output : session.execute(command)) {
					reply.append(output).append(CRLF);
				}
				session.write(reply + session.prompt());
			}
		}
		catch (IOException ioe) {
			// The peer has gone.
		}
	}

	/**
	 * The state of one telnet CLI session
	 */
	private class CliSession
	{
		private InputStream m_in;
		private OutputStream m_out;
		private String m_peer;
		private boolean m_configMode = false;
		private boolean m_lastWasCR = false;

		CliSession(Socket socket) throws IOException
		{
			m_in = socket.getInputStream();
			m_out = socket.getOutputStream();
			m_peer = socket.getInetAddress().getHostAddress();
		}

		String prompt()
		{
			return m_props.getProperty("hostname") + (m_configMode ? "(config)# " : "# ");
		}

		void write(String text) throws IOException
		{
			m_out.write(text.getBytes(StandardCharsets.ISO_8859_1));
			m_out.flush();
		}

		/**
		 * @return the next line, ended by CR or LF, with telnet option bytes skipped; null at the
		 *	end of the stream
		 */
		String readLine() throws IOException
		{
			StringBuilder line = new StringBuilder();
			int ch;
			while ((ch = m_in.read()) >= 0) {
				boolean afterCR = m_lastWasCR;
				m_lastWasCR = (ch == '\r');
				if (afterCR && (ch == '\n' || ch == 0)) {
					continue;
				}
				if (ch == IAC) {
					skipOption();
				}
				else if (ch == '\r' || ch == '\n') {
					return line.toString();
				}
				else {
					line.append((char) ch);
				}
			}
			return null;
		}

		private void skipOption() throws IOException
		{
			int command = m_in.read();
			if (command >= WILL && command <= DONT) {
				m_in.read();
			}
			else if (command == SB) {
				int previous = 0;
				int ch;
				while ((ch = m_in.read()) >= 0 && !(previous == IAC && ch == SE)) {
					previous = ch;
				}
			}
		}

		/**
		 * @return the output lines of one command
		 */
		List<String> execute(String command)
		{
			Matcher grep = s_grep.matcher(command);
			if (grep.matches()) {
				List<String> kept = new ArrayList<>();
				for (String output : execute(grep.group(1))) {
					if (output.contains(grep.group(2))) {
						kept.add(output);
					}
				}
				return kept;
			}
			Matcher copyTo = s_copyToTftp.matcher(command);
			Matcher copyFrom = s_copyFromTftp.matcher(command);
			switch (command) {
			case "":
			case "enable":
			case "terminal length 0":
			case "y":
				return List.of();
			case "configure terminal":
			case "config":
				m_configMode = true;
				return List.of();
			case "end":
			case "exit":
				m_configMode = false;
				return List.of();
			case "show version":
				return List.of("Version " + m_props.getProperty("version"),
					"Bootloader Version " + m_props.getProperty("bootloader"));
			case "show users":
				return List.of(m_props.getProperty("username") + "  " + m_peer);
			case "save active":
			case "write memory":
				return List.of("Configuration saved to flash");
			default:
				if (copyTo.matches()) {
					return List.of(sendRunningConfig(copyTo.group(1), copyTo.group(2)));
				}
				if (copyFrom.matches()) {
					return List.of(receiveRunningConfig(copyFrom.group(1), copyFrom.group(2)));
				}
				return List.of("Invalid input: " + command);
			}
		}
	}

	private String sendRunningConfig(String host, String file)
	{
		byte data[] = m_runningConfig.getBytes(StandardCharsets.ISO_8859_1);
		TFTPClient tftp = newTftpClient();
		try {
			tftp.open();
			tftp.sendFile(file, TFTP.BINARY_MODE, new ByteArrayInputStream(data), InetAddress.getByName(host), TFTP_PORT);
			return data.length + " bytes Sent";
		}
		catch (IOException ioe) {
			return "TFTP transfer failed: " + ioe.getMessage();
		}
		finally {
			tftp.close();
		}
	}

	private String receiveRunningConfig(String host, String file)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TFTPClient tftp = newTftpClient();
		try {
			tftp.open();
			int size = tftp.receiveFile(file, TFTP.BINARY_MODE, data, InetAddress.getByName(host), TFTP_PORT);
			m_runningConfig = data.toString(StandardCharsets.ISO_8859_1);
			return size + " bytes Received";
		}
		catch (IOException ioe) {
			return "TFTP transfer failed: " + ioe.getMessage();
		}
		finally {
			tftp.close();
		}
	}

	private static TFTPClient newTftpClient()
	{
		TFTPClient tftp = new TFTPClient();
		tftp.setDefaultTimeout(TFTP_TIMEOUT);
		tftp.setMaxTimeouts(TFTP_MAX_TIMEOUTS);
		return tftp;
	}

	public static void main(String[] args) throws IOException
	{
		new SwitchStandIn(args[0], args[1]).start();
		System.out.println("SwitchStandIn: serving " + args[1] + " on " + args[0]);
	}
}
