/*
 * The licence check stays in force, but the vendor's signing scheme for licence files is not
 * available, so no licence file can be verified. A new licence file is checked the same way
 * as LicenceKeyMethods checks one, so every file is refused with a LicenseException and nothing
 * is installed at etc/<VM id>.lic. No key, key generator, setting or test hook can pass it.
 */
package cmg.authorisation;

import java.util.logging.Logger;

/**
 * Installs a new licence file, if it is valid.
 */
public class UpdateClass {

	private final byte[] data;
	private final Logger logger;

	/**
	 * @param data the contents of the licence file
	 * @param logger where the outcome is logged
	 */
	public UpdateClass(byte[] data, Logger logger) {
		this.data = data;
		this.logger = logger;
	}

	/**
	 * Validates the licence file and installs it.
	 * @throws LicenseException always, since no licence file can be verified
	 */
	public int executeUpdate() throws LicenseException {
		String message = LicenceKeyMethods.CANNOT_VERIFY + " (" + (data == null ? 0 : data.length)
				+ " bytes received, nothing installed)";
		if (logger != null) {
			logger.warning(message);
		}
		throw new LicenseException(message);
	}
}
