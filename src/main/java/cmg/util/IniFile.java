package cmg.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A settings file made of "[subject]" lines, each followed by its "key=value" lines.
 * A key may stand alone on its line (no '='): it then has no value and serves as a list entry.
 * Lines are kept in file order; lines this class does not change (comments starting with
 * ';' or '#', blank lines) are written back as they were read. Keys and values are trimmed.
 * Values are written as they are, so they must not hold line breaks.
 */
public class IniFile {

	private final File myFile;

	private final List<String> myLines = new ArrayList<String>();

	/**
	 * Reads the file if it exists; a missing file gives an empty one that saveFile creates.
	 * @param path the file
	 * @throws UncheckedIOException if the file exists but can't be read
	 */
	public IniFile(String path) {
		myFile = new File(path);
		if (myFile.exists()) {
			try {
				read();
			} catch (IOException e) {
				throw new UncheckedIOException("Couldn't read " + path, e);
			}
		}
	}

	/**
	 * Reads the file.
	 * @param path the file
	 * @param create if true a missing file is created empty, otherwise it is an error
	 * @throws IOException if the file is missing (and create is false), can't be created or read
	 */
	public IniFile(String path, boolean create) throws IOException {
		myFile = new File(path);
		if (!myFile.exists()) {
			if (!create) {
				throw new FileNotFoundException(path);
			}
			if (!myFile.createNewFile() && !myFile.exists()) {
				throw new IOException("Couldn't create " + path);
			}
		}
		read();
	}

	private void read() throws IOException {
		try (BufferedReader in = Files.newBufferedReader(myFile.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				myLines.add(line);
			}
		}
	}

	/**
	 * Writes the file, lines in their order.
	 * @throws IOException
	 */
	public synchronized void saveFile() throws IOException {
		try (BufferedWriter out = Files.newBufferedWriter(myFile.toPath(), StandardCharsets.UTF_8)) {
			for (String line : myLines) {
				out.write(line);
				out.newLine();
			}
		}
	}

	/**
	 * @param subject
	 * @return the index of the subject's "[subject]" line, or -1 if the subject is absent
	 */
	public synchronized int findSubjectLine(String subject) {
		for (int i = 0; i < myLines.size(); i++) {
			String name = subjectOf(myLines.get(i));
			if (name != null && name.equals(subject)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the value of the key, or null if the subject or the key is absent or the key has no value
	 */
	public synchronized String getValue(String subject, String key) {
		int line = findKeyLine(subject, key);
		if (line < 0) {
			return null;
		}
		String text = myLines.get(line);
		int eq = text.indexOf('=');
		return (eq < 0 ? null : text.substring(eq + 1).trim());
	}

	/**
	 * Sets the value of a key, adding the key (and the subject) if absent.
	 * @param value the value, or null for a key without value
	 */
	public synchronized void setValue(String subject, String key, String value) {
		String text = (value == null ? key : key + "=" + value);
		int line = findKeyLine(subject, key);
		if (line >= 0) {
			myLines.set(line, text);
			return;
		}
		int start = findSubjectLine(subject);
		if (start < 0) {
			if (!myLines.isEmpty() && myLines.get(myLines.size() - 1).trim().length() > 0) {
				myLines.add("");
			}
			myLines.add("[" + subject + "]");
			myLines.add(text);
			return;
		}
		// after the last non-blank line of the subject
		int insert = start + 1;
		for (int i = start + 1; i < myLines.size() && subjectOf(myLines.get(i)) == null; i++) {
			if (myLines.get(i).trim().length() > 0) {
				insert = i + 1;
			}
		}
		myLines.add(insert, text);
	}

	/**
	 * @return the keys of the subject in file order; empty if the subject is absent
	 */
	public synchronized String[] getVariables(String subject) {
		List<String> result = new ArrayList<String>();
		int start = findSubjectLine(subject);
		if (start >= 0) {
			for (int i = start + 1; i < myLines.size() && subjectOf(myLines.get(i)) == null; i++) {
				String key = keyOf(myLines.get(i));
				if (key != null) {
					result.add(key);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * @return the subjects in file order
	 */
	public synchronized String[] getSubjects() {
		List<String> result = new ArrayList<String>();
		for (String line : myLines) {
			String name = subjectOf(line);
			if (name != null) {
				result.add(name);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Removes the subject line and all its lines up to the next subject.
	 */
	public synchronized void deleteSubject(String subject) {
		int start = findSubjectLine(subject);
		if (start < 0) {
			return;
		}
		int end = start + 1;
		while (end < myLines.size() && subjectOf(myLines.get(end)) == null) {
			end++;
		}
		myLines.subList(start, end).clear();
	}

	private int findKeyLine(String subject, String key) {
		int start = findSubjectLine(subject);
		if (start < 0) {
			return -1;
		}
		for (int i = start + 1; i < myLines.size() && subjectOf(myLines.get(i)) == null; i++) {
			String name = keyOf(myLines.get(i));
			if (name != null && name.equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the subject named by a "[subject]" line, or null for other lines
	 */
	private static String subjectOf(String line) {
		String text = line.trim();
		if (text.length() >= 2 && text.charAt(0) == '[' && text.charAt(text.length() - 1) == ']') {
			return text.substring(1, text.length() - 1).trim();
		}
		return null;
	}

	/**
	 * @return the key of a "key=value" or "key" line, or null for blank and comment lines
	 */
	private static String keyOf(String line) {
		String text = line.trim();
		if (text.length() == 0 || text.charAt(0) == ';' || text.charAt(0) == '#') {
			return null;
		}
		int eq = text.indexOf('=');
		return (eq < 0 ? text : text.substring(0, eq).trim());
	}
}
