package cmg.services.database;

import cmg.services.config.Profile;
import cmg.services.config.Property;

/**
 * Where the manager's database is and how to log in to it. Empty values and port 0 mean not set.
 */
public class DatabaseProfile extends Profile {

	private static final long serialVersionUID = -5571096440290453270L;

	public Property dbUser = new Property(this, "User", "", true);
	/**
	 * Host of the database server.
	 */
	public Property dbUrl = new Property(this, "Host", "", true);
	public Property dbPort = new Property(this, "Port", "0", true);
	/**
	 * Name of the database.
	 */
	public Property dbSid = new Property(this, "Database", "", true);
	public Property dbPwd = new Property(this, "Password", "", true);

	@Override
	public void check() throws Exception {
		int port = dbPort.getIntValue();
		if (port < 0 || port > 65535) {
			throw new Exception("The database port must be between 0 and 65535");
		}
	}
}
