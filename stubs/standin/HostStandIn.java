package standin;

import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.cyclone.CmCyclone;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * A plain stand-in for the configuration-manager server's part, not the server itself: it loads
 * the driver with a tracer that prints, runs one of its operations on one switch, and prints the
 * result.
 *
 * Usage: HostStandIn address username password operation [arguments], the operation one of
 * hwconfig, model, osversion, romversion, swconfig scpOption, sendconfig fileName scpOption,
 * reboot timeoutMillis, session command
 */
public class HostStandIn
{
	public static void main(String[] args) throws Exception
	{
		DevID devid = new DevID(InetAddress.getByName(args[0]), null);
		devid.setMgrUsername(args[1]);
		devid.setMgrPasswod(args[2]);
		CmCyclone driver = new CmCyclone();
		driver.setTracer(new PrintTracer());

		Object result;
		switch (args[3]) {
		case "hwconfig":
			result = driver.getHwConfig(devid);
			break;
		case "model":
			result = driver.isTempest(devid);
			break;
		case "osversion":
			result = driver.getOsVersion(devid);
			break;
		case "romversion":
			result = driver.getRomVersion(devid);
			break;
		case "swconfig":
			result = driver.getSwConfig(devid, Long.parseLong(args[4]));
			break;
		case "sendconfig":
			result = driver.sendConfig(devid, args[4], args[0], Long.parseLong(args[5]));
			break;
		case "reboot":
			result = driver.waitForReboot(devid, Long.parseLong(args[4]));
			break;
		case "session":
			AbstractDeviceCliSession session = driver.openSession(devid);
			result = session.sendCLICommand(String.join(" ", Arrays.copyOfRange(args, 4, args.length)));
			session.logout();
			break;
		default:
			throw new IllegalArgumentException("unknown operation: " + args[3]);
		}
		System.out.println(args[3] + ": " + result);
	}
}
