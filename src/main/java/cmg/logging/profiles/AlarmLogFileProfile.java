package cmg.logging.profiles;

import cmg.services.config.Profile;
import cmg.services.config.Property;

/**
 * The rolling system log of the alarm server: the size of a file in bytes and the number of files.
 */
public class AlarmLogFileProfile extends Profile {

	private static final long serialVersionUID = 2930581165304713874L;

	public Property moduleSize = new Property(this, "System log size (bytes)", "10485760", true);

	public Property moduleNumber = new Property(this, "System log files", "5", true);

	@Override
	public void check() throws Exception {
		LogFiles.check("System log", moduleSize, moduleNumber);
	}
}
