package cmg.services.config;

import cmg.logging.profiles.AlarmLogFileProfile;
import cmg.logging.profiles.LoggerProfile;
import cmg.logging.profiles.ManagerLogFileProfile;
import cmg.logging.profiles.ServerLogFileProfile;
import cmg.mgmt.alarm.AlarmProfile;
import cmg.services.Services;
import cmg.services.SystemComponent;
import cmg.services.database.DatabaseProfile;
import cmg.services.model.Model;
import cmg.util.IniFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a component (manager, server or alarm server): the profiles of its category,
 * kept in one IniFile in the etc directory (&lt;component name&gt;.settings.ini) with one subject
 * per profile, named by the simple name of the profile's class. Defaults apply where the file or
 * a value is missing.
 */
public class NodeConfiguration implements Serializable {

	private static final long serialVersionUID = -4185402009823962180L;

	/**
	 * Category of the manager.
	 */
	private static final int MANAGER = 5;
	/**
	 * Category of a server.
	 */
	private static final int SERVER = 6;
	/**
	 * Category of an alarm server.
	 */
	private static final int ALARM_SERVER = 3;

	private final String path;
	private final List<Profile> profiles = new ArrayList<Profile>();

	/**
	 * Makes the profiles of the category and reads their values from the component's settings file.
	 * @param model the model of the manager (the profiles depend on the category only)
	 * @param category 5 manager, 6 server, 3 alarm server
	 * @param owner the component (the profiles depend on the category only)
	 * @throws SetPropertyValueException if a profile can not take its values
	 */
	public NodeConfiguration(Model model, int category, SystemComponent owner) throws SetPropertyValueException {
		String component = Services.getComponentName();
		path = Services.getEtcPath() + File.separator
				+ (component == null || component.length() == 0 ? "component" : component) + ".settings.ini";
		profiles.add(new LoggerProfile());
		switch (category) {
		case MANAGER:
			profiles.add(new ManagerLogFileProfile());
			profiles.add(new GeneralManagerProfile());
			profiles.add(new AlarmProfile());
			profiles.add(new DatabaseProfile());
			break;
		case SERVER:
			profiles.add(new ServerLogFileProfile());
			profiles.add(new DiskWatcherProfile());
			break;
		case ALARM_SERVER:
			profiles.add(new AlarmLogFileProfile());
			break;
		default:
			throw new IllegalArgumentException("Unknown component category " + category);
		}
		if (new File(path).exists()) {
			IniFile file = new IniFile(path);
			for (Profile profile : profiles) {
				profile.load(profile.getClass().getSimpleName(), file, "");
			}
		}
	}

	/**
	 * @return the profile of that class, null if the component has none
	 */
	public <T extends Profile> T getProfile(Class<T> profileClass) {
		for (Profile profile : profiles) {
			if (profile.getClass() == profileClass) {
				return profileClass.cast(profile);
			}
		}
		return null;
	}

	public Profile[] getAllProfiles() {
		return profiles.toArray(new Profile[profiles.size()]);
	}

	/**
	 * Writes the values of the profiles to the component's settings file.
	 */
	public void save() throws IOException {
		IniFile file = new IniFile(path);
		for (Profile profile : profiles) {
			profile.save(profile.getClass().getSimpleName(), file, "");
		}
		file.saveFile();
	}
}
