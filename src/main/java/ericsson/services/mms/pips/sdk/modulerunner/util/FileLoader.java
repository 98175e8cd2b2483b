package ericsson.services.mms.pips.sdk.modulerunner.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads and writes whole files.
 */
public final class FileLoader {

	private FileLoader() {
	}

	/**
	 * @return the contents of the file as text in the platform's charset
	 */
	public static String loadFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), Charset.defaultCharset());
	}

	/**
	 * Writes the bytes to the file, replacing what it held.
	 */
	public static void saveFile(byte[] content, String path) throws IOException {
		Files.write(Paths.get(path), content);
	}
}
