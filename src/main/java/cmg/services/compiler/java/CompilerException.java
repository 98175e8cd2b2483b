package cmg.services.compiler.java;

/**
 * Thrown when the Java code of a configuration does not compile.
 */
public class CompilerException extends Exception {

	private static final long serialVersionUID = 8812461406113497390L;

	/**
	 * @param message
	 *          the compiler problems
	 */
	public CompilerException(String message) {
		super(message);
	}
}
