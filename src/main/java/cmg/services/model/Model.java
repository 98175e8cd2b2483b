package cmg.services.model;

import cmg.authorisation.LicenceKeyItem;
import cmg.util.IniFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The catalogue of the activity types a configuration may use. It is read from the file
 * model.ini in the etc directory: one subject per type, named by the type, with the keys
 * "activity" (the class of its activity), "licence" (the service name of the licence key
 * item the activity needs) and, for a type that initiates requests under congestion control,
 * "signatures" (the counter names of the request signatures it takes, separated by ',').
 */
public class Model implements Serializable {

	private static final long serialVersionUID = -2291412302526002734L;

	/**
	 * Name of the model file in the etc directory.
	 */
	private static final String FILE_NAME = "model.ini";

	private final Map<String, ActivityType> types = new LinkedHashMap<String, ActivityType>();

	private Model() {
	}

	/**
	 * Reads the model from the etc directory.
	 * @throws IOException if the file is missing or a type lacks its activity class or licence
	 */
	public static Model read(String etcDir) throws Exception {
		String path = etcDir + File.separator + FILE_NAME;
		IniFile file = new IniFile(path, false);
		Model model = new Model();
		String[] subjects = file.getSubjects();
		for (int i = 0; i < subjects.length; i++) {
			String activity = file.getValue(subjects[i], "activity");
			String licence = file.getValue(subjects[i], "licence");
			if (activity == null || activity.length() == 0) {
				throw new IOException("Type " + subjects[i] + " in " + path + " has no activity class");
			}
			if (licence == null || licence.length() == 0) {
				throw new IOException("Type " + subjects[i] + " in " + path + " has no licence service name");
			}
			String signatures = file.getValue(subjects[i], "signatures");
			model.types.put(subjects[i], new ActivityType(subjects[i], activity, new LicenceKeyItem(licence),
					signatures == null || signatures.trim().length() == 0 ? new String[0] : signatures.trim().split("\\s*,\\s*")));
		}
		return model;
	}

	/**
	 * @return the type of that name, null if the model has none
	 */
	public ActivityType getType(String name) {
		return types.get(name);
	}

	/**
	 * @return the licence key items the types need, one per service name
	 */
	public LicenceKeyItem[] getLicences() {
		Map<String, LicenceKeyItem> items = new LinkedHashMap<String, LicenceKeyItem>();
		for (ActivityType type : types.values()) {
			LicenceKeyItem item = type.getLicenceKeyItem();
			if (!items.containsKey(item.getServiceName())) {
				items.put(item.getServiceName(), item);
			}
		}
		return items.values().toArray(new LicenceKeyItem[items.size()]);
	}
}
