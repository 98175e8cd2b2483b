package cmg.services;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.stream.Stream;

/**
 * A manager VM started as the README starts it, in a fresh working folder that holds a copy of the
 * repository's etc/ and a users.ini seeded with the super user admin/admin.
 */
public final class ManagerProcess implements Closeable {
	public static final String[] ALL = { "MANAGER", "USER_MGR", "CONFIG_MGR", "EVENT_MGR", "ALARM_MGR", "DB_MGR" };

	public final File dir;
	private Process process;

	public ManagerProcess() throws IOException {
		dir = Files.createTempDirectory("manager").toFile();
		copy(new File("etc").toPath(), new File(dir, "etc").toPath());
		seedUser("admin", "admin", User.SUPER_RIGHTS);
	}

	public static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) Files.createDirectories(target);
				else Files.copy(f, target);
			}
		}
	}

	/** Appends a user to etc/users.ini the way UserManagerImpl writes one. */
	public void seedUser(String name, String password, int rights) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest((password + rights + "v4").getBytes()))
				hex.append(String.format("%02x", b & 0xff));
			Files.writeString(new File(dir, "etc/users.ini").toPath(), "[" + name + "]\npassword=" + hex
					+ "\nrights=" + Integer.toBinaryString(rights) + "\n", java.nio.file.StandardOpenOption.CREATE,
					java.nio.file.StandardOpenOption.APPEND);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** Starts the services (system properties may be given as -D arguments; again in the same folder after close) and waits until each says it started. */
	public ManagerProcess start(String... services) throws Exception {
		process = Launcher.start(dir, services.length == 0 ? ALL : services);
		return this;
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
