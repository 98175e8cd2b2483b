/*
 * The licence check stays in force, but the vendor's signing scheme for licence files is not
 * available, so no licence file can be verified. Every file is therefore refused: the
 * constructor always throws a LicenseException saying so, and no key, key generator, setting
 * or test hook can make it accept one. Without a licence the manager logs its warning and the
 * registry answers null for every licence key item.
 */
package cmg.authorisation;

/**
 * The services granted by a licence file. No licence file can be verified (see the comment at
 * the top of this file), so no instance is ever made.
 */
public class LicenceKeyMethods {

	static final String CANNOT_VERIFY = "The licence file can not be verified: the signing scheme of licence files is not available, so every licence file is refused";

	/**
	 * @param absPath the licence file
	 * @throws LicenseException always, since no licence file can be verified
	 */
	public LicenceKeyMethods(String absPath) throws LicenseException {
		throw new LicenseException(CANNOT_VERIFY + " (" + absPath + ")");
	}

	/**
	 * @return the licensed number of requests per second
	 */
	public int getThroughputValue() {
		throw new IllegalStateException(CANNOT_VERIFY);
	}

	/**
	 * @return the names of the licensed services
	 */
	public String[] getServiceNames() {
		throw new IllegalStateException(CANNOT_VERIFY);
	}

	/**
	 * @return the licensed item of the service, null if it is not licensed
	 */
	public LicenceKeyItem existService(String serviceName) {
		throw new IllegalStateException(CANNOT_VERIFY);
	}
}
