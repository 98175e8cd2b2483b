package cmg.util;

import cmg.logging.LoggerFactory;
import cmg.services.Services;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.logging.Logger;

/**
 * Writes lines, as they are, to one file in the log directory (var/log), such as Alarm.log.
 * When a line would make the file larger than the maximum size, the file is moved aside to
 * &lt;name&gt;.1 (older ones to .2 and so on) and a new file is begun.
 * <p>
 * The filter has the form <code>source[:files]</code>: only lines whose source equals
 * <code>source</code> are written (an empty source lets every line through), and
 * <code>files</code> old files are kept (1 when not given).
 */
public class LoggingHandler {

	private static final String LOGGER_NAMESPACE = "module.Logging";

	private final File file;
	private final String acceptedSource;
	private final int keptFiles;
	private long maxSize;
	private long size;
	private Writer out;
	private final Logger myLogger;

	/**
	 * @param fileName the file name within the log directory.
	 * @param filter <code>source[:files]</code>, see above.
	 * @param maxSize the largest size of the file in bytes.
	 * @param append true to go on with an existing file, false to begin it anew.
	 * @throws IOException when the log directory or the file cannot be made or opened.
	 */
	public LoggingHandler(String fileName, String filter, int maxSize, boolean append)
			throws IOException {
		myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
		String directory = Services.getVarPath() + File.separator + "log";
		Directory.validate(directory, true);
		file = new File(directory, fileName);

		String source = filter == null ? "" : filter;
		int files = 1;
		int colon = source.lastIndexOf(':');
		if (colon != -1) {
			try {
				files = Math.max(1, Integer.parseInt(source.substring(colon + 1).trim()));
			} catch (NumberFormatException e) {
				throw new IOException("Invalid log filter '" + filter + "'");
			}
			source = source.substring(0, colon);
		}
		acceptedSource = source;
		keptFiles = files;
		this.maxSize = maxSize;

		out = new FileWriter(file, append);
		size = append ? file.length() : 0;
	}

	/**
	 * Writes the line, followed by a line separator, when the source passes the filter.
	 * A failure to write is logged, not thrown.
	 */
	public synchronized void insertInSpecificLog(String source, String line) {
		if (acceptedSource.length() != 0 && !acceptedSource.equals(source)) {
			return;
		}
		String text = line + System.lineSeparator();
		int length = text.getBytes().length;
		try {
			if (size > 0 && size + length > maxSize) {
				rotate();
			}
			out.write(text);
			out.flush();
			size += length;
		} catch (IOException e) {
			myLogger.warning("Unable to write to " + file + ": " + e.getMessage());
		}
	}

	/**
	 * Sets the largest size of the file.
	 * @param sizeInKB the size in kilobytes (1024 bytes), as the alarm profile holds it.
	 */
	public synchronized void setAlarmLogSize(int sizeInKB) {
		maxSize = 1024L * sizeInKB;
	}

	private void rotate() throws IOException {
		out.close();
		String name = file.getPath();
		new File(name + "." + keptFiles).delete();
		for (int i = keptFiles - 1; i >= 1; i--) {
			File older = new File(name + "." + i);
			if (older.exists()) {
				older.renameTo(new File(name + "." + (i + 1)));
			}
		}
		if (!file.renameTo(new File(name + ".1"))) {
			myLogger.warning("Unable to move " + file + " aside; it is begun anew");
		}
		out = new FileWriter(file, false);
		size = 0;
	}
}
