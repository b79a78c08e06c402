package com.hp.nis.drivers.cfgmgr.cyclone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;

import standin.PrintTracer;

/**
 * The driver's operations, called as the host calls them
 */
public class CmCycloneTest extends SwitchFixture
{
	/**
	 * Expected before the result when the options ask for SCP but say it is not supported, showing
	 * that the driver went on with TFTP.
	 */
	private static final String FALLBACK_NOTE = "SecureCopy not supported for this device. proceeding with TFTP..$&$";

	private CmCyclone m_driver;

	@Before
	public void loadDriver()
	{
		// setTracer must come before any operation, because the base class's trace calls the
		// tracer without a null check.
		m_driver = new CmCyclone();
		m_driver.setTracer(new PrintTracer());
	}

	@Test
	public void hardwareListHasOneLinePerEntityRowOrTimeout() throws Exception
	{
		// One line per entity row: the name, two spaces, a tab, then the description, each line
		// ending in a newline.
		assertEquals("Chassis  \tCyclone 24-port switch chassis\nPSU 1  \tCyclone power supply\n",
			m_driver.getHwConfig(devid(CYCLONE, "admin")));
		// Nothing answers at SILENT, so the expected result is the string Timeout rather than an
		// exception.
		assertEquals("Timeout", m_driver.getHwConfig(devid(SILENT, "admin")));
	}

	@Test
	public void familyIsToldBySnmp() throws Exception
	{
		assertTrue(m_driver.isTempest(devid(TEMPEST, "admin")));
		assertFalse(m_driver.isTempest(devid(CYCLONE, "admin")));
	}

	@Test
	public void runningConfigComesOverTftp() throws Exception
	{
		assertEquals(property(CYCLONE_PROPERTIES, "config"),
			m_driver.getSwConfig(devid(CYCLONE, "admin"), CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
		assertEquals(property(TEMPEST_PROPERTIES, "config"),
			m_driver.getSwConfig(devid(TEMPEST, "admin"), CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
		// The options are 2 | 4 = 6, and the expected result is the note followed by the same
		// config that TFTP alone gives.
		assertEquals(FALLBACK_NOTE + property(CYCLONE_PROPERTIES, "config"), m_driver.getSwConfig(devid(CYCLONE, "admin"),
			CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED));
		// The reads must leave no file named syscfg behind in the folder that the TFTP server
		// serves.
		assertFalse(new File(DOWNLOAD, "syscfg").exists());
	}

	@Test
	public void runningConfigFailures() throws Exception
	{
		try {
			// SCP alone, 2 without the not-supported bit, must fail with exactly this message.
			m_driver.getSwConfig(devid(CYCLONE, "admin"), CfgMgrScpConstants.CFGMGR_SCP_ONLY);
			fail("SCP only was accepted");
		}
		catch (CfgMgrException e) {
			assertEquals("SecureCopy not supported for this device.", e.getMessage());
		}
		// No TFTP server at that address: the switch never says Sent.
		System.setProperty("jcore.localhost", SILENT);
		try {
			// JCoreFramework reads the property on each call, so the switch is told to upload to
			// SILENT; the finally puts it back because the TFTP server stays up for the whole
			// class.
			assertEquals("Failure", m_driver.getSwConfig(devid(CYCLONE, "admin"), CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
		}
		finally {
			System.setProperty("jcore.localhost", "127.0.0.1");
		}
	}

	@Test
	public void versionsAreReadFromTheCli() throws Exception
	{
		assertEquals(property(CYCLONE_PROPERTIES, "version"), m_driver.getOsVersion(devid(CYCLONE, "admin")));
		assertEquals(property(TEMPEST_PROPERTIES, "version"), m_driver.getOsVersion(devid(TEMPEST, "admin")));
		assertEquals(property(CYCLONE_PROPERTIES, "bootloader"), m_driver.getRomVersion(devid(CYCLONE, "admin")));
		assertEquals(property(TEMPEST_PROPERTIES, "bootloader"), m_driver.getRomVersion(devid(TEMPEST, "admin")));
	}

	@Test
	public void sentConfigBecomesTheRunningConfig() throws Exception
	{
		for (String address : new String[] { CYCLONE, TEMPEST }) {
			// The hostname holds the address, so reading the config back shows that this switch
			// got this file; the same sent.cfg is overwritten on each pass.
			String config = "hostname \"sent-to-" + address + "\"\n";
			Files.writeString(new File(DOWNLOAD, "sent.cfg").toPath(), config);
			assertEquals("Success:", m_driver.sendConfig(devid(address, "admin"), "sent.cfg", address,
				CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
			assertEquals(config, m_driver.getSwConfig(devid(address, "admin"), CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
		}
		try {
			// missing.cfg was never written to the download folder, so the driver must throw
			// before the switch is asked for it.
			m_driver.sendConfig(devid(CYCLONE, "admin"), "missing.cfg", CYCLONE, CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
			fail("a missing file was sent");
		}
		catch (CfgMgrException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error retrieving TFTP'd file"));
		}
		// The host's TFTP server serves only files that all may read, so the switch never gets this one.
		Path unreadable = new File(DOWNLOAD, "private.cfg").toPath();
		Files.writeString(unreadable, "hostname \"private\"\n");
		Files.setPosixFilePermissions(unreadable, PosixFilePermissions.fromString("rw-------"));
		// The driver reports the switch's failure as the string Failure, not as an exception.
		assertEquals("Failure", m_driver.sendConfig(devid(TEMPEST, "admin"), "private.cfg", TEMPEST,
			CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
		// With options 6 the fallback note comes first, then the same Failure.
		assertEquals(FALLBACK_NOTE + "Failure", m_driver.sendConfig(devid(CYCLONE, "admin"), "private.cfg", CYCLONE,
			CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED));
	}

	@Test
	public void rebootIsOverOnceSnmpAnswers() throws Exception
	{
		assertTrue(m_driver.waitForReboot(devid(CYCLONE, "admin"), 5000));
		// SILENT never answers SNMP, so the wait must end false once its timeout is up.
		assertFalse(m_driver.waitForReboot(devid(SILENT, "admin"), 1000));
	}

	@Test
	public void sessionIsOpenedForEachFamily() throws Exception
	{
		// The session comes back already logged in: sendCLICommand works below without a login
		// call.
		AbstractDeviceCliSession session = m_driver.openSession(devid(TEMPEST, "admin"));
		assertTrue(session instanceof CmCliTempest);
		session.logout();
		session = m_driver.openSession(devid(CYCLONE, "admin"));
		assertTrue(session instanceof CmCliCyclone);
		assertTrue(session.sendCLICommand("show users").contains("admin  127.0.0.1"));
		session.logout();
	}

	@Test
	public void noAddressIsExtracted()
	{
		// The config line holds an address, yet null is expected.
		assertNull(m_driver.extractIpAddress("ip address 127.0.0.2 255.0.0.0", "127.0.0.1"));
	}
}
