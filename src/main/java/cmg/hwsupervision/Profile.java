package cmg.hwsupervision;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The hardware supervision profile (etc/performance/hwSupervision.profile): the names, relative
 * to var/performance, of the files the hardware statistics are read from. The file holds
 * <code>key=value</code> lines (java.util.Properties) with the keys ioFile, vmFile, prFile
 * (the iostat, vmstat and prstat logs) and slFile (the server list).
 */
public class Profile {

	private final String file;
	private String ioFile;
	private String vmFile;
	private String prFile;
	private String slFile;

	/**
	 * @param file the path of the profile; read by load().
	 */
	public Profile(String file) {
		this.file = file;
	}

	/**
	 * Reads the profile.
	 * @throws IOException when the file cannot be read or lacks one of the keys.
	 */
	public void load() throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		ioFile = get(properties, "ioFile");
		vmFile = get(properties, "vmFile");
		prFile = get(properties, "prFile");
		slFile = get(properties, "slFile");
	}

	private String get(Properties properties, String key) throws IOException {
		String value = properties.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			throw new IOException(file + " lacks " + key);
		}
		return value.trim();
	}

	/** @return the iostat log, null until loaded. */
	public String getIoFile() {
		return ioFile;
	}

	/** @return the vmstat log, null until loaded. */
	public String getVmFile() {
		return vmFile;
	}

	/** @return the prstat log, null until loaded. */
	public String getPrFile() {
		return prFile;
	}

	/** @return the server list, null until loaded. */
	public String getSlFile() {
		return slFile;
	}
}
