package cmg.services;

/**
 * This exception is thrown when a version number does not match what a class
 * expects.
 */
public class VersionMismatchException extends Exception {
    /**
     * serial version UID.
     */
    static final long serialVersionUID = 8320164246664100407L;

    /**
     * Creates a new exception without message.
     */
    public VersionMismatchException() {
    	super();
    }

    /**
     * Creates a new exception with a message.
     *
     * @param msg
     *            a description of the version mismatch
     */
    public VersionMismatchException(String msg) {
    	super(msg);
    }

}
