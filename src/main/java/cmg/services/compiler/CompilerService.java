package cmg.services.compiler;

import cmg.services.compiler.java.CompilerException;

/**
 * Compiles the Java code of a configuration.
 */
public interface CompilerService {

	/**
	 * Compiles all Java code of the configuration.
	 * 
	 * @throws CompilerException
	 *           if the code does not compile or is not valid
	 */
	void compileAll() throws CompilerException;
}
