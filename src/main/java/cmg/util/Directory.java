package cmg.util;

import java.io.File;
import java.io.IOException;

/**
 * Checks of directories on disk.
 */
public class Directory {

	private Directory() {
	}

	/**
	 * Checks that the path is a directory, creating it (and missing parents) when asked to.
	 * An existing directory costs one file system look-up.
	 * @param path the directory
	 * @param create if true a missing directory is created
	 * @throws IOException if the path is a file, is missing (and create is false) or can't be created
	 */
	public static void validate(String path, boolean create) throws IOException {
		File dir = new File(path);
		if (dir.isDirectory()) {
			return;
		}
		if (dir.exists()) {
			throw new IOException(path + " is not a directory");
		}
		if (!create) {
			throw new IOException(path + " does not exist");
		}
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("Couldn't create directory " + path);
		}
	}
}
