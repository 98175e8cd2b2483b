package cmg.services;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A node VM (Start SERVER, or the role given) started as the README starts it, in its own working
 * folder that holds a copy of the repository's etc/; it can be stopped and started again in the same folder.
 */
public final class ServerProcess implements Closeable {
	public final File dir;
	private final String role;
	private Process process;

	public ServerProcess() throws IOException {
		this("SERVER");
	}

	public ServerProcess(String role) throws IOException {
		this.role = role;
		dir = Files.createTempDirectory(role).toFile();
		ManagerProcess.copy(new File("etc").toPath(), new File(dir, "etc").toPath());
	}

	/** Starts the node and waits until Start says it started. */
	public ServerProcess start() throws Exception {
		process = Launcher.start(dir, role);
		return this;
	}

	/** The name a server node registers with: host and server port. */
	public static String nodeName() {
		return "localhost." + Launcher.port("server.port.server");
	}

	public Process process() {
		return process;
	}

	public String output() throws IOException {
		return Launcher.output(dir);
	}

	public void close() {
		Launcher.stop(process);
	}
}
