/*
 * Receives notifications in this VM through a NotificationServer on the alarm server's port. It
 * starts a manager and one server node, writes the performance files the node reads into the
 * server's folder, and queries the node over RMI as Hardware. The watch tests run WatchDriver in
 * separate small-heap VMs, each with its own df script on the PATH, and compare what those VMs
 * print and notify. All notifications land in the shared received list, which the notifications
 * helper filters by component.
 */
package cmg.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.mgmt.notification.Notification;
import cmg.mgmt.notification.NotificationId;
import cmg.mgmt.notification.NotificationServer;
import cmg.services.performance.PerformanceDataException;
import cmg.util.subscriber.Subscriber;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hardware statistics and server list over RMI on a server node, and the node's memory and disk
 * watch tasks; notifications are received in this VM on the alarm server's port.
 */
public class NodeSupervisionTest {
	/**
	 * Written from the notification server's thread and read from the test thread, so every access
	 * locks it.
	 */
	private static final List<Notification> received = new ArrayList<>();
	private static ManagerProcess manager;
	private static ServerProcess server;
	private static Hardware hardware;
	private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy/MM/dd-HH:mm");

	@BeforeClass
	public static void start() throws Exception {
		// The notification server is initialized, subscribed to and started before the manager, so
		// it can catch the notifications sent at start.
		NotificationServer.instance().initialize(Launcher.port("alarm.port.dutp"), 100);
		NotificationServer.instance().subscribe(new Subscriber() {
			public void doNotify(Object n) {
				synchronized (received) {
					received.add((Notification) n);
				}
			}
		});
		NotificationServer.instance().start();
		manager = new ManagerProcess().start();
		server = new ServerProcess();
		// The profile names the file for each kind of statistic under var/performance; it is
		// written before the server starts.
		write("etc/performance/hwSupervision.profile", "ioFile=io.csv\nvmFile=vm.csv\nprFile=pr.csv\nslFile=servers.txt\n");
		server.start();
		Services.openSession("admin", "admin");
		// The last ConfigurableNode listed becomes hardware; the tests assume there is one.
		for (Node node : Services.getNodes())
			if (node instanceof ConfigurableNode)
				hardware = (Hardware) node;
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.close();
		if (manager != null)
			manager.close();
		NotificationServer.instance().terminate();
	}

	private static void write(String name, String text) throws Exception {
		File f = new File(server.dir, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/** Waits up to 5 s for n notifications from the component and answers their names and texts. */
	private static List<String> notifications(String component, int n) throws InterruptedException {
		List<String> names = new ArrayList<>();
		// Polls every 100 ms up to 50 times, about 5 s, rebuilding the list from received on each
		// pass; it returns what it has even when fewer than n arrived, so callers assert the size.
		for (int i = 0; i < 50 && names.size() < n; i++) {
			Thread.sleep(100);
			names.clear();
			synchronized (received) {
				for (Notification note : received)
					if (note.getComponent().equals(component))
						names.add(NotificationId.getNotificationInfo(note.getId()).getName()
								+ (note.getText().isEmpty() ? "" : ": " + note.getText()));
			}
		}
		return names;
	}

	@Test
	public void hardwareStatisticsPerIntervalOverRmi() throws Exception {
		// after the time: kthr_r, kthr_b, kthr_w, memory_swap, memory_free, ...
		write("var/performance/vm.csv", "h,1,'2030/01/01-10:00:10',1,0,0,900,100,0,0,0,0,0,0,0,0,0,0,5,3,92\n"
				+ "h,1,'2030/01/01-10:00:40',4,0,0,800,300,0,0,0,0,0,0,0,0,0,0,5,3,92\n"
				+ "h,1,'2030/01/01-10:01:30',2,0,0,700,200,0,0,0,0,0,0,0,0,0,0,5,3,92\n");
		// after the time: s_name, p_group, p_name, p_id, cpu_prc, cpu_num
		write("var/performance/pr.csv", "h,1,'2030/01/01-10:00:10',s,'g','java',11,12.5,1\n"
				+ "h,1,'2030/01/01-10:00:20',s,'g','other',12,50,1\n"
				+ "h,1,'2030/01/01-10:00:50',s,'g','java',11,12,1\n" + "h,1,'2030/01/01-10:01:10',s,'g','java',11,12,1\n"
				+ "h,1,'2030/01/01-10:01:40',s,'g','java',11,12,1\n"
				+ "h,1,'2030/01/02-10:00:20',s,'g','java',11,7,1\n");
		Date start = DATE.parse("2030/01/01-10:00");
		long[][] kthr = hardware.getHardwareStatistics(start, DATE.parse("2030/01/01-10:03"), "VmStatLogEntry",
				"kthr_r", "minutes", true, "");
		// Per minute the largest kthr_r: 1 and 4 in the first minute give 4, 2 in the second gives
		// 2, and the third has no rows and gives 0.
		assertArrayEquals(new long[] { 4, 2, 0 }, kthr[1]);
		// the two-column query gives memory_swap - memory_free, the largest per minute
		long[][] memory = hardware.getHardwareStatistics(start, DATE.parse("2030/01/01-10:03"), "VmStatLogEntry",
				"memory", "minutes", false, "");
		// Swap minus free is 800 and 500 in the first minute, giving 800, and 700 − 200 = 500 in
		// the second.
		assertArrayEquals(new long[] { 800, 500, 0 }, memory[1]);
		long[][] hours = hardware.getHardwareStatistics(start, DATE.parse("2030/01/01-13:00"), "VmStatLogEntry",
				"kthr_r", "hours", true, "");
		// Three hours from 10:00 to 13:00; only the first has rows, and its largest value is 4.
		assertArrayEquals(new long[] { 4, 0, 0 }, hours[1]);
		long[][] java = hardware.getHardwareStatistics(DATE.parse("2030/01/01-00:00"), DATE.parse("2030/01/03-00:00"),
				"PrStatLogEntry", "cpu_prc", "days", true, "java");
		// Only rows named java count: the first day's 12.5, 12, 12, 12 give 12, and the second
		// day's single 7 gives 7.
		assertArrayEquals(new long[] { 12, 7 }, java[1]);
		// process_me: the average of each interval's samples
		long[][] average = hardware.getHardwareStatistics(start, DATE.parse("2030/01/01-10:02"), "PrStatLogEntry",
				"process_me", "minutes", true, "java");
		// 12.5 and 12 in the first minute average 12.25, which comes back as 12; 12 and 12 in the
		// second average 12.
		assertArrayEquals(new long[] { 12, 12 }, average[1]);
		assertNoPerformanceFileOpen();
	}

	/** The node has closed every file of var/performance that it read. */
	private static void assertNoPerformanceFileOpen() throws Exception {
		for (String file : Launcher.openFiles(server.process()))
			assertFalse(file, file.contains("/var/performance/"));
	}

	@Test
	public void serverListOverRmi() throws Exception {
		write("var/performance/servers.txt", "alpha\nbeta\n");
		// Each line of servers.txt is one server name, in file order.
		assertEquals(Arrays.asList("alpha", "beta"), hardware.getServerList());
		assertNoPerformanceFileOpen();
	}

	@Test
	public void missingOrMalformedLogGivesExceptionAndOneNotification() throws Exception {
		Date start = DATE.parse("2030/01/01-10:00");
		Date end = DATE.parse("2030/01/01-11:00");
		try {
			// With no io.csv the query fails with "Unable to find or open".
			hardware.getHardwareStatistics(start, end, "IoStatLogEntry", "d1_kps", "minutes", true, "");
			fail("no io log");
		} catch (PerformanceDataException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to find or open"));
		}
		// A time that is unquoted and laid out differently makes the next read fail with "Invalid
		// format".
		write("var/performance/io.csv", "h,1,2030-01-01 10:00,5\n");
		try {
			hardware.getHardwareStatistics(start, end, "IoStatLogEntry", "d1_kps", "minutes", true, "");
			fail("malformed io log");
		} catch (PerformanceDataException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid format"));
		}
		assertNoPerformanceFileOpen();
		Thread.sleep(1000);
		// Asking for 100 makes the helper wait its full 5 s; of SERVER1's notifications, exactly
		// one performance notification naming io.csv must come from the two failed queries.
		List<String> names = notifications("SERVER1", 100);
		names.removeIf(n -> !n.startsWith("INTCOM_PERFORMANCE"));
		assertEquals(1, names.size());
		assertTrue(names.get(0), names.get(0).endsWith("io.csv"));
	}

	/**
	 * Runs WatchDriver in a new VM under a temporary folder with the given component name and
	 * arguments, and returns its standard output once it exits, which must happen within 60 s.
	 */
	private static String runWatch(String component, String... args) throws Exception {
		File dir = Files.createTempDirectory("watch").toFile();
		List<String> a = new ArrayList<>(Arrays.asList("-Dcmg.component.name=" + component));
		a.addAll(Arrays.asList(args));
		ProcessBuilder pb = Launcher.builder(dir, "cmg.services.WatchDriver", a.toArray(new String[0]));
		// The flags go in at index 1, right after the java command, so they apply to the VM and
		// not to WatchDriver.
		pb.command().addAll(1, Arrays.asList("-Xmx64m", "-XX:+UseSerialGC"));
		// the df command the disk task runs is the one in dir
		pb.environment().put("PATH", dir + File.pathSeparator + System.getenv("PATH"));
		File df = new File(dir, "df");
		// The script prints df.out from its own folder, so each disk step reads whatever that file
		// holds at the time.
		Files.writeString(df.toPath(), "#!/bin/sh\ncat \"$(dirname \"$0\")/df.out\"\n");
		df.setExecutable(true);
		new File(dir, "etc").mkdirs();
		// Each row is a path, a warning percent and a stop percent, with rows split by ";".
		Files.writeString(new File(dir, "etc/" + component + ".settings.ini").toPath(),
				"[DiskWatcherProfile]\ndiskWatcherProperties=/data,80,90;/mnt/d$,70,95\n");
		File out = new File(dir, "out.txt");
		Process p = pb.redirectOutput(out).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return Files.readString(out.toPath());
	}

	@Test
	public void memoryWatchNotifiesAndStopsAllAsHeapRunsLow() throws Exception {
		String out = runWatch("MEMWATCH", "memory");
		// Only the step and stopAll lines are compared; every other line of output is removed
		// first.
		assertEquals(out, "step\nstep\nstopAll false\nstep\nstopAll false\nstep\nstep\n",
				out.replaceAll("(?m)^(?!step|stopAll).*\n", ""));
		List<String> names = notifications("MEMWATCH", 4);
		names.replaceAll(n -> n.replaceAll(":.*", ""));
		assertEquals(Arrays.asList("LOW_MEMORY", "LOW_MEMORY_CEASE", "OUT_OF_MEMORY", "OUT_OF_MEMORY_CEASE"), names);
		// with the heap of this VM mostly free the next check is a full period (15 s) away, no
		// sooner than with little free
		WatchMemoryTask healthy = new WatchMemoryTask(null);
		healthy.execute();
		// The planned time must be more than 14 s away, leaving room for the time execute itself
		// took.
		assertTrue(healthy.getNextPlannedExecTime() - System.currentTimeMillis() > 14000);
	}

	@Test
	public void diskWatchComparesDfWithProfileRows() throws Exception {
		// used % of /data (warning 80, stop 90) and /mnt/d$ (warning 70, stop 95), one step each
		String out = runWatch("DISKWATCH", "disk", "50,50", "85,50", "85,75", "50,75", "95,96", "85,50",
				"50,50");
		assertEquals(out, "step\nstep\nstep\nstep\nstopAll false\nstopAll false\nstep\nstep\nstep\n",
				out.replaceAll("(?m)^(?!step|stopAll).*\n", ""));
		// Available space is 100 minus used: 85 used on /data (warning 80) gives a warning with
		// 15% available, 75 on /mnt/d$ (warning 70) gives 25%, and 95 on /data (stop 90) gives
		// DISK_FULL with 5%; the six must arrive in this order.
		assertEquals(Arrays.asList("DISK_SIZE_WARNING: 15% available on /data", "DISK_SIZE_WARNING: 25% available on /mnt/d$",
				"DISK_FULL: 5% available on /data", "DISK_SIZE_WARNING: 15% available on /data", "DISK_FULL_CEASE",
				"DISK_SIZE_CEASE"), notifications("DISKWATCH", 6));
	}
}
