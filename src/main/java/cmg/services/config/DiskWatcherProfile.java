package cmg.services.config;

/**
 * Disk space watched on a server: one row per mount directory, with the used percentage at
 * which a warning is given and the one at which all configurations are stopped.
 */
public class DiskWatcherProfile extends Profile {

	private static final long serialVersionUID = 7812049987770234465L;

	/**
	 * Rows [mount directory, warning level %, stop level %]; none by default.
	 */
	public Property diskWatcherProperties = new Property(this, "Disk watcher", "", true);

	@Override
	public void check() throws Exception {
		Object[][] rows = diskWatcherProperties.getMatrixValue();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].length != 3) {
				throw new Exception("Disk watcher row " + (i + 1) + " must hold a mount directory, a warning level and a stop level");
			}
			if (rows[i][0] == null && rows[i][1] == null && rows[i][2] == null) {
				continue;
			}
			if (rows[i][0] == null || rows[i][1] == null || rows[i][2] == null) {
				throw new Exception("Disk watcher row " + (i + 1) + " is incomplete");
			}
			try {
				Integer.parseInt(((String) rows[i][1]).trim());
				Integer.parseInt(((String) rows[i][2]).trim());
			} catch (NumberFormatException e) {
				throw new Exception("Disk watcher row " + (i + 1) + ": levels must be numbers");
			}
		}
	}
}
