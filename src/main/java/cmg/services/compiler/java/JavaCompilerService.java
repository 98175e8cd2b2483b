package cmg.services.compiler.java;

import cmg.services.compiler.CompilerService;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles the Java code of one configuration with the JDK's compiler (javax.tools). The code of
 * configuration &lt;name&gt; is the .java files under &lt;cmg.path.compiled&gt;/&lt;name&gt;; the
 * classes are written to cmg.path.compiled. A configuration without such files has nothing to
 * compile.
 */
public class JavaCompilerService implements CompilerService {

	private final File mySourceDir;

	private final File myOutputDir;

	/**
	 * @param configurationName
	 *          the configuration whose code is compiled
	 */
	public JavaCompilerService(String configurationName) {
		myOutputDir = new File(System.getProperty("cmg.path.compiled", "classes"));
		mySourceDir = new File(myOutputDir, configurationName);
	}

	public void compileAll() throws CompilerException {
		List<File> sources = new ArrayList<File>();
		collect(mySourceDir, sources);
		if (sources.isEmpty()) {
			return;
		}
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			throw new CompilerException("No Java compiler in this VM to compile " + mySourceDir);
		}
		StringWriter problems = new StringWriter();
		StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null);
		try {
			Iterable<? extends JavaFileObject> units = files.getJavaFileObjectsFromFiles(sources);
			List<String> options = Arrays.asList("-d", myOutputDir.getPath(), "-classpath",
					System.getProperty("java.class.path") + File.pathSeparator + myOutputDir.getPath());
			if (!compiler.getTask(problems, files, null, options, null, units).call()) {
				throw new CompilerException(problems.toString());
			}
		} finally {
			try {
				files.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}

	private static void collect(File dir, List<File> sources) {
		File[] entries = dir.listFiles();
		if (entries == null) {
			return;
		}
		for (File entry : entries) {
			if (entry.isDirectory()) {
				collect(entry, sources);
			} else if (entry.getName().endsWith(".java")) {
				sources.add(entry);
			}
		}
	}
}
