package com.hp.nis.drivers.cfgmgr.cyclone;

import com.hp.nis.doloader.DevID;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import standin.SwitchStandIn;

/**
 * Runs the host's TFTP server on 127.0.0.1, serving ./data/download, and a stand-in Cyclone and
 * Tempest switch, started anew for each test since sendConfig changes them.
 */
public abstract class SwitchFixture
{
	protected static final String CYCLONE = "127.0.0.2";
	protected static final String TEMPEST = "127.0.0.3";
	protected static final String SILENT = "127.0.0.9";
	protected static final String CYCLONE_PROPERTIES = "stubs/cyclone.properties";
	protected static final String TEMPEST_PROPERTIES = "stubs/tempest.properties";
	protected static final File DOWNLOAD = new File("data/download");

	private static Process s_tftpd;
	private SwitchStandIn m_cyclone;
	private SwitchStandIn m_tempest;

	@BeforeClass
	public static void startTftpServer() throws IOException
	{
		DOWNLOAD.mkdirs();
		// JCoreFramework.getLocalHost reads this property, so the driver tells the switches to
		// reach the TFTP server at 127.0.0.1.
		System.setProperty("jcore.localhost", "127.0.0.1");
		// -L keeps in.tftpd in the foreground, so s_tftpd is the server itself and destroy stops
		// it; -c lets the switches create new files by upload; -s serves from the download folder.
		s_tftpd = new ProcessBuilder("/usr/sbin/in.tftpd", "-L", "-c", "-s", "-u", "root",
			"-a", "127.0.0.1:69", DOWNLOAD.getAbsolutePath()).inheritIO().start();
	}

	@AfterClass
	public static void stopTftpServer() throws InterruptedException
	{
		s_tftpd.destroy();
		// Waiting for the exit makes sure port 69 is free again before the next test class starts
		// its own server.
		s_tftpd.waitFor();
	}

	@Before
	public void startSwitches() throws IOException
	{
		m_cyclone = new SwitchStandIn(CYCLONE, CYCLONE_PROPERTIES);
		m_cyclone.start();
		m_tempest = new SwitchStandIn(TEMPEST, TEMPEST_PROPERTIES);
		m_tempest.start();
	}

	@After
	public void stopSwitches() throws IOException
	{
		m_cyclone.stop();
		m_tempest.stop();
	}

	protected static DevID devid(String address, String password) throws IOException
	{
		// A null community makes DevID use public; the user is always admin, and only the password
		// differs between tests.
		DevID devid = new DevID(InetAddress.getByName(address), null);
		devid.setMgrUsername("admin");
		devid.setMgrPasswod(password);
		return devid;
	}

	protected static String property(String propertiesFile, String key) throws IOException
	{
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(propertiesFile)) {
			properties.load(reader);
		}
		return properties.getProperty(key);
	}
}
