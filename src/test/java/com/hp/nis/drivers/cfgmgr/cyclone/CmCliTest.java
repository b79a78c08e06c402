package com.hp.nis.drivers.cfgmgr.cyclone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.nis.doloader.CfgMgrException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

import standin.PrintTracer;

/**
 * The CLI sessions, started and called directly
 */
public class CmCliTest extends SwitchFixture
{
	@Test
	public void mainsShowTheSession() throws Exception
	{
		// System.out is kept and put back in finally, even if a main throws, so later tests do not
		// print into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CmCliCyclone.main(new String[] { CYCLONE });
			CmCliTempest.main(new String[] { TEMPEST });
		}
		finally {
			System.setOut(out);
		}
		// (?s) lets .* span line breaks, and the order of the parts requires the users line and
		// the cyclone prompt to come before the tempest prompt, as the two mains run in that
		// order.
		assertTrue(printed.toString().matches("(?s).*show users.*admin  127.0.0.1.*cyclone# .*tempest# .*"));
	}

	@Test
	public void commandsReturnEveryOutputLine() throws Exception
	{
		CmCliCyclone cyclone = new CmCliCyclone(devid(CYCLONE, "admin"), new PrintTracer(), null);
		cyclone.login();
		// lines() drops blank lines and trims, and the expected list holds only the two version
		// lines, so the reply must carry neither the echoed command nor a prompt line.
		assertEquals(List.of("Version " + property(CYCLONE_PROPERTIES, "version"),
			"Bootloader Version " + property(CYCLONE_PROPERTIES, "bootloader")), lines(cyclone.sendCLICommand("show version")));
		assertTrue(cyclone.commit().contains("Configuration saved"));
		cyclone.logout();

		CmCliTempest tempest = new CmCliTempest(devid(TEMPEST, "admin"), new PrintTracer(), null);
		tempest.login();
		assertEquals(List.of("Version " + property(TEMPEST_PROPERTIES, "version"),
			"Bootloader Version " + property(TEMPEST_PROPERTIES, "bootloader")), lines(tempest.sendCLICommand("show version")));
		assertTrue(tempest.commit().contains("Configuration saved"));
		tempest.logout();
	}

	@Test
	public void rawCommandsCutTheEcho() throws Exception
	{
		CmCliCyclone cyclone = new CmCliCyclone(devid(CYCLONE, "admin"), new PrintTracer(), null);
		cyclone.login();
		String users = cyclone.get("show users");
		// get must cut the echoed command from its reply and still keep the users line.
		assertFalse(users, users.contains("show users"));
		assertTrue(users, users.contains("admin  127.0.0.1"));
		// The read ends once the bootloader line with its version has arrived.
		Pattern bootloader[] = { Pattern.compile("Bootloader Version \\S+") };
		String version = cyclone.termPatternSet1("show version", bootloader);
		assertFalse(version, version.contains("show version"));
		assertTrue(version, version.contains("Bootloader Version " + property(CYCLONE_PROPERTIES, "bootloader")));
		cyclone.logout();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		CmCliCyclone cyclone = new CmCliCyclone(devid(CYCLONE, "wrong"), new PrintTracer(), null);
		try {
			cyclone.login();
			fail("a wrong password was let in");
		}
		catch (CfgMgrException e) {
			// The failure must be a CfgMgrException whose message says the login was refused, not
			// a timeout or a connect error.
			assertTrue(e.getMessage(), e.getMessage().contains("refused"));
		}
	}

	/**
	 * Splits on LF or CRLF, skips blank lines and trims the rest; for example "Version 1\r\n\r\n
	 * Bootloader Version 2\n" gives ["Version 1", "Bootloader Version 2"].
	 */
	private static List<String> lines(String reply)
	{
		List<String> lines = new ArrayList<>();
		for (String line : reply.split("\r?\n")) {
			if (!line.isBlank()) {
				lines.add(line.trim());
			}
		}
		return lines;
	}
}
