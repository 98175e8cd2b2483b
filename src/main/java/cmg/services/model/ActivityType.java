package cmg.services.model;

import cmg.authorisation.LicenceKeyItem;
import cmg.services.Services;

import java.io.Serializable;

/**
 * A type of system in the model: its name, the class of its activity, the licence key item
 * its activity needs and the request signatures it takes.
 */
public class ActivityType implements Serializable {

	private static final long serialVersionUID = 8713375300719815434L;

	private final String name;
	private final String activityClassName;
	private final LicenceKeyItem licenceKeyItem;
	private final String[] signatures;
	/**
	 * Loaded on first use, in the VM that uses it.
	 */
	private transient Class<?> activityClass;

	/**
	 * @param name the name of the type
	 * @param activityClassName the class of its activity
	 * @param licenceKeyItem the licence key item its activity needs
	 * @param signatures the counter names of the request signatures it takes, none if it is not
	 *        under congestion control
	 */
	ActivityType(String name, String activityClassName, LicenceKeyItem licenceKeyItem, String[] signatures) {
		this.name = name;
		this.activityClassName = activityClassName;
		this.licenceKeyItem = licenceKeyItem;
		this.signatures = signatures;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the class of the activity, loaded through Services.getClassLoader()
	 * @throws IllegalStateException if the class can not be loaded
	 */
	public synchronized Class<?> getActivityClass() {
		if (activityClass == null) {
			try {
				activityClass = Class.forName(activityClassName, true, Services.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("Activity class " + activityClassName + " of type " + name
						+ " not found: " + e.getMessage(), e);
			}
		}
		return activityClass;
	}

	/**
	 * @return the licence key item the activity needs, never null
	 */
	public LicenceKeyItem getLicenceKeyItem() {
		return licenceKeyItem;
	}

	/**
	 * @return the counter names of the request signatures the type takes, empty if none
	 */
	public String[] getSignatures() {
		return signatures.clone();
	}
}
