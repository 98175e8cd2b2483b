package cmg.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a class of the project in its own VM, the way the README starts it: in a working folder,
 * on loopback, with the test class path in place of the jar.
 */
public final class Launcher {
	private Launcher() {}

	/** Every port property with its default; tests move them all by cmg.test.portOffset. */
	private static final Object[] PORTS = { "manager.port.manager", 2020, "manager.port.alarm_mgr", 2021,
			"manager.port.event_mgr", 2022, "manager.port.user_mgr", 2023, "manager.port.config_mgr", 2024,
			"manager.port.nodeport", 2025, "manager.port.fileserver", 2026, "manager.port.filebrowser", 2027,
			"manager.port.database_mgr", 2028, "manager.port.alarm_monitor", 2029,
			"manager.port.config_monitor", 2030, "manager.port.tp_monitor", 2031,
			"manager.port.tpres_monitor", 2032, "manager.port.database_monitor", 2033,
			"manager.port.heartbeat", 2034, "manager.port.reg_heartbeat", 2035, "manager.port.performance", 2036,
			"alarm.port.alarm", 2039, "alarm.port.heartbeat", 2041, "alarm.port.dutp", 2042,
			"alarm.port.alarm_monitor", 2043, "gui.port.gui", 2045, "gui.port.heartbeat", 2046, "cli.port.cli", 2047,
			"server.port.server", 2060, "server.port.heartbeat", 2061, "server.port.range", 2065 };

	public static final int OFFSET = Integer.getInteger("cmg.test.portOffset", 10000);

	static {
		for (int i = 0; i < PORTS.length; i += 2)
			System.setProperty((String) PORTS[i], Integer.toString((Integer) PORTS[i + 1] + OFFSET));
		System.setProperty("manager.host", "127.0.0.1");
		System.setProperty("cmg.manager.host", "127.0.0.1");
		System.setProperty("alarm.host", "127.0.0.1");
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		try {
			File client = Files.createTempDirectory("client").toFile();
			System.setProperty("cmg.path.etc", new File(client, "etc").getPath());
			System.setProperty("cmg.path.var", new File(client, "var").getPath());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Answers a port as the tests' VMs have it. */
	public static int port(String property) {
		return Integer.getInteger(property);
	}

	public static ProcessBuilder builder(File dir, String mainClass, String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.logging/java.util.logging=ALL-UNNAMED",
				"-Dcmg.pkg.name=localhost", "-Djava.rmi.server.hostname=127.0.0.1",
				"-Dmanager.host=127.0.0.1", "-Dalarm.host=127.0.0.1",
				"-cp", System.getProperty("java.class.path")));
		for (int i = 0; i < PORTS.length; i += 2)
			cmd.add("-D" + PORTS[i] + "=" + System.getProperty((String) PORTS[i]));
		for (String a : args)
			if (a.startsWith("-D")) cmd.add(a);
		cmd.add(mainClass);
		for (String a : args)
			if (!a.startsWith("-D")) cmd.add(a);
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
	}

	/**
	 * Starts cmg.services.Start with the arguments, its output appended to out.txt in the folder, and
	 * waits until each service named says it started (again in the same folder: only its own lines count).
	 */
	public static Process start(File dir, String... args) throws Exception {
		int from = output(dir).length();
		Process p = builder(dir, "cmg.services.Start", args)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.txt"))).start();
		long n = Arrays.stream(args).filter(a -> !a.startsWith("-D")).count();
		long end = System.currentTimeMillis() + 60000;
		while (output(dir).substring(from).split("service successfully started", -1).length <= n) {
			if (!p.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException(String.join(" ", args) + " did not start:\n" + output(dir));
			Thread.sleep(200);
		}
		return p;
	}

	/** What the VMs started in the folder have written. */
	public static String output(File dir) throws IOException {
		File out = new File(dir, "out.txt");
		return out.exists() ? Files.readString(out.toPath()) : "";
	}

	/** The files a VM holds open (the links of /proc/<pid>/fd; none where there is no /proc). */
	public static List<String> openFiles(Process p) throws IOException {
		List<String> files = new ArrayList<>();
		File[] fds = new File("/proc/" + p.pid() + "/fd").listFiles();
		for (File fd : fds == null ? new File[0] : fds)
			files.add(fd.getCanonicalPath());
		return files;
	}

	/** Ends a started VM, forcibly when it has not ended within 20 s. */
	public static void stop(Process p) {
		if (p == null) return;
		p.destroy();
		try {
			if (!p.waitFor(20, TimeUnit.SECONDS)) p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs to the end (at most a minute) and answers the exit code followed by the output. */
	public static String run(File dir, String mainClass, String... args) throws IOException, InterruptedException {
		File out = File.createTempFile("run", ".out");
		Process p = builder(dir, mainClass, args).redirectOutput(out).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("still running: " + Files.readString(out.toPath()));
		}
		return p.exitValue() + "\n" + Files.readString(out.toPath(), StandardCharsets.UTF_8);
	}
}
