package cmg.services.config;

import cmg.services.Activity;
import cmg.services.model.ActivityType;

import java.io.Serializable;

/**
 * A system of a configuration: a named instance of a model type, with its settings (out
 * connections) and the profile of its activity. The activity itself is made on the node that
 * runs the configuration.
 */
public class BaseSystem implements Serializable {

	private static final long serialVersionUID = 5567023718296045734L;

	private final String name;
	private final ActivityType type;
	private final Configuration config;
	private ConnectionProfile settings;
	private ActivityProfile mainProfile;
	/**
	 * Made on the node by createActivity; an exported remote object, not sent along.
	 */
	private transient Activity activity;

	BaseSystem(String name, ActivityType type, Configuration config) {
		this.name = name;
		this.type = type;
		this.config = config;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the model type of the system, never null
	 */
	public ActivityType getType() {
		return type;
	}

	public ConnectionProfile getSettings() {
		return settings;
	}

	void setSettings(ConnectionProfile settings) {
		this.settings = settings;
	}

	public ActivityProfile getMainProfile() {
		return mainProfile;
	}

	void setMainProfile(ActivityProfile mainProfile) {
		this.mainProfile = mainProfile;
	}

	public Configuration getConfig() {
		return config;
	}

	/**
	 * Makes the activity of the system: an instance of the type's activity class, made with its
	 * public no-arg constructor.
	 * @throws Exception if the class can not be loaded or instantiated
	 */
	public void createActivity() throws Exception {
		Object instance = type.getActivityClass().getConstructor().newInstance();
		if (!(instance instanceof Activity)) {
			throw new InstantiationException(type.getActivityClass().getName() + " is not an activity");
		}
		activity = (Activity) instance;
	}

	/**
	 * @return the activity made by createActivity, or null
	 */
	public Activity getActivity() {
		return activity;
	}
}
