/*
 * Holds a logger path with either a Level or a level name as text; each constructor fills only one
 * of the two, leaving the other null.
 */
package cmg.logging;

import java.util.logging.Level;

public class LoggerData {
	private String path;
	private Level level;
	private String prevLogLevel;

	public LoggerData(String path, Level level) {
		this.path = path;
		this.level = level;
	}

	public LoggerData(String path, String level) {
		this.path = path;
		this.prevLogLevel = level;
	}
	public String getPath() {
		return path;
	}

	public Level getLevel() {
		return level;
	}

	public String getPrevLogLevel() {
		return prevLogLevel;
	}
}
