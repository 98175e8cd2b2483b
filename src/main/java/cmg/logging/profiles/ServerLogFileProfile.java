package cmg.logging.profiles;

import cmg.logging.NameSpaces;
import cmg.services.config.Profile;
import cmg.services.config.Property;

import java.util.HashMap;
import java.util.Map;

/**
 * The rolling logs of a server (transaction, system and business log): for each the size of a
 * file in bytes and the number of files.
 */
public class ServerLogFileProfile extends Profile {

	private static final long serialVersionUID = -5528907162218633145L;

	public Property transactionSize = new Property(this, "Transaction log size (bytes)", "10485760", true);

	public Property transactionNumber = new Property(this, "Transaction log files", "5", true);

	public Property moduleSize = new Property(this, "System log size (bytes)", "10485760", true);

	public Property moduleNumber = new Property(this, "System log files", "5", true);

	public Property businessSize = new Property(this, "Business log size (bytes)", "10485760", true);

	public Property businessNumber = new Property(this, "Business log files", "5", true);

	/**
	 * Keyed "transaction", "module" and "business": get answers true when that log has to be
	 * (re)opened, that is before it is first opened and when its size or number of files differs
	 * from the values it was opened with. Putting false (LoggerFactory does once it has opened the
	 * log) records the current values as those the log was opened with.
	 */
	public Map<String, Boolean> changedLoggers = new ChangedLoggers(this);

	@Override
	public void check() throws Exception {
		LogFiles.check("Transaction log", transactionSize, transactionNumber);
		LogFiles.check("System log", moduleSize, moduleNumber);
		LogFiles.check("Business log", businessSize, businessNumber);
	}

	/**
	 * @return the current "size,number" of the named log, or null for another name
	 */
	private String settingsOf(String log) {
		if (NameSpaces.TRANSACTION_PREFIX.equals(log)) {
			return transactionSize.getValueAsString() + "," + transactionNumber.getValueAsString();
		}
		if (NameSpaces.MODULE_PREFIX.equals(log)) {
			return moduleSize.getValueAsString() + "," + moduleNumber.getValueAsString();
		}
		if (NameSpaces.BUSINESS_PREFIX.equals(log)) {
			return businessSize.getValueAsString() + "," + businessNumber.getValueAsString();
		}
		return null;
	}

	private static class ChangedLoggers extends HashMap<String, Boolean> {

		private static final long serialVersionUID = 6086214355154339781L;

		private final ServerLogFileProfile profile;

		/** The "size,number" each log was last opened with. */
		private final Map<String, String> opened = new HashMap<String, String>();

		ChangedLoggers(ServerLogFileProfile profile) {
			this.profile = profile;
			super.put(NameSpaces.TRANSACTION_PREFIX, Boolean.TRUE);
			super.put(NameSpaces.MODULE_PREFIX, Boolean.TRUE);
			super.put(NameSpaces.BUSINESS_PREFIX, Boolean.TRUE);
		}

		@Override
		public Boolean put(String log, Boolean changed) {
			if (Boolean.FALSE.equals(changed)) {
				opened.put(log, profile.settingsOf(log));
			}
			return super.put(log, changed);
		}

		@Override
		public Boolean get(Object log) {
			Boolean changed = super.get(log);
			if (Boolean.FALSE.equals(changed) && opened.containsKey(log)) {
				String current = profile.settingsOf((String) log);
				if (current != null && !current.equals(opened.get(log))) {
					return Boolean.TRUE;
				}
			}
			return changed;
		}
	}
}
