package cmg.logging.profiles;

import cmg.services.config.Profile;
import cmg.services.config.Property;

/**
 * Log levels of a component's loggers. Each string holds "name,LEVEL;" entries: savedString the
 * levels to restore at start, changedString the changes asked for from the GUI (applied and
 * cleared by LoggerManager.setLogChanges), treeString the loggers and levels shown in the GUI.
 */
public class LoggerProfile extends Profile {

	private static final long serialVersionUID = 4172260518723311206L;

	public Property savedString = new Property(this, "Saved log levels", "", true);

	public Property changedString = new Property(this, "Changed log levels", "", true);

	/**
	 * Built by the component (LoggerManager.updateTreeString); not read from the settings file.
	 */
	public Property treeString = new Property(this, "Loggers", "", false);
}
