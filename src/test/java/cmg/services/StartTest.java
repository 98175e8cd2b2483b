/*
 * Runs Start and PortHandler as separate VMs in a temp folder and checks their output, whose first
 * line is the exit value: the version exits 0, no argument or an unknown service exits 1, and the
 * port report marks a port held by this test busy and one just closed free.
 */
package cmg.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {
	private final File dir = Files.createTempDirectory("start").toFile();

	public StartTest() throws Exception {}

	@Test
	public void versionPrintsBlockAndExitsZero() throws Exception {
		String out = Launcher.run(dir, "cmg.services.Start", "-v");
		assertTrue(out, out.startsWith("0\n"));
		assertTrue(out, out.contains("Build version:     408"));
	}

	@Test
	public void noArgumentPrintsUsageAndExitsOne() throws Exception {
		String out = Launcher.run(dir, "cmg.services.Start");
		assertTrue(out, out.startsWith("1\n"));
		assertTrue(out, out.contains("Bad usage.") && out.contains("Usage:"));
	}

	@Test
	public void unknownServiceIsIgnoredAndExitsOne() throws Exception {
		String out = Launcher.run(dir, "cmg.services.Start", "NOSUCH");
		assertTrue(out, out.startsWith("1\n"));
		assertTrue(out, out.contains("NOSUCH: unknown service, ignored."));
	}

	@Test
	public void portReportShowsHeldPortBusy() throws Exception {
		// The socket only has to hold its port on loopback while PortHandler checks it.
		try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String port = Integer.toString(held.getLocalPort());
			String free;
			// Binding port 0 and closing it at once yields a port the system had free a moment
			// ago.
			try (ServerSocket closed = new ServerSocket(0)) {
				free = Integer.toString(closed.getLocalPort());
			}
			String out = Launcher.run(dir, "cmg.services.PortHandler", "SERVER",
					"-Dserver.port.server=" + port, "-Dserver.port.heartbeat=" + free);
			assertTrue(out, out.startsWith("0\n"));
			assertFalse(out, out.contains("obj ="));
			assertTrue(out, out.contains(port + "\t -BUSY- \tserver.port.server"));
			assertTrue(out, out.contains(free + "\t FREE   \tserver.port.heartbeat"));
		}
	}
}
