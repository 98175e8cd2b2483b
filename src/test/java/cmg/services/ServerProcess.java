package cmg.services;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * A server node VM (Start SERVER) started as the README starts it, in its own working folder that
 * holds a copy of the repository's etc/; it can be stopped and started again in the same folder.
 */
public final class ServerProcess implements Closeable {
	public final File dir;
	private final File out;
	private Process process;

	public ServerProcess() throws IOException {
		dir = Files.createTempDirectory("server").toFile();
		out = new File(dir, "out.txt");
		ManagerProcess.copy(new File("etc").toPath(), new File(dir, "etc").toPath());
	}

	/** Starts the node and waits until Start says it started. */
	public ServerProcess start() throws Exception {
		int seen = output().split("SERVER service successfully started", -1).length;
		process = Launcher.builder(dir, "cmg.services.Start", "SERVER")
				.redirectOutput(ProcessBuilder.Redirect.appendTo(out)).start();
		long end = System.currentTimeMillis() + 60000;
		while (output().split("SERVER service successfully started", -1).length == seen) {
			if (!process.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("server did not start:\n" + output());
			Thread.sleep(200);
		}
		return this;
	}

	/** The name the node registers with: host and server port. */
	public static String nodeName() {
		return "localhost." + Launcher.port("server.port.server");
	}

	public Process process() {
		return process;
	}

	public String output() throws IOException {
		return out.exists() ? Files.readString(out.toPath()) : "";
	}

	public void close() {
		if (process != null) {
			process.destroy();
			try {
				if (!process.waitFor(20, TimeUnit.SECONDS))
					process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
