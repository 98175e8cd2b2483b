package cmg.logging.profiles;

import cmg.services.config.Property;

/**
 * Checks of the rolling log settings.
 */
final class LogFiles {

	private LogFiles() {
	}

	/**
	 * @throws Exception unless the size is a number of bytes (0: no limit) and the number of
	 *             files at least 1, as java.util.logging.FileHandler needs
	 */
	static void check(String log, Property size, Property number) throws Exception {
		int bytes;
		int files;
		try {
			bytes = size.getIntValue();
			files = number.getIntValue();
		} catch (NumberFormatException e) {
			throw new Exception(log + ": size and number of files must be numbers");
		}
		if (bytes < 0) {
			throw new Exception(log + ": the size can not be negative");
		}
		if (files < 1) {
			throw new Exception(log + ": there must be at least one file");
		}
	}
}
