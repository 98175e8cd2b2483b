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

	public static ProcessBuilder builder(File dir, String mainClass, String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.logging/java.util.logging=ALL-UNNAMED",
				"-Dcmg.pkg.name=localhost", "-Djava.rmi.server.hostname=127.0.0.1",
				"-Dmanager.host=127.0.0.1", "-Dalarm.host=127.0.0.1",
				"-cp", System.getProperty("java.class.path")));
		for (String a : args)
			if (a.startsWith("-D")) cmd.add(a);
		cmd.add(mainClass);
		for (String a : args)
			if (!a.startsWith("-D")) cmd.add(a);
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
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
