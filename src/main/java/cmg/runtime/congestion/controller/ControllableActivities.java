package cmg.runtime.congestion.controller;

import cmg.runtime.engine.processing.SignatureMetaData;

/**
 * Tells which activity types are under congestion control and which request signatures they
 * take.
 */
public class ControllableActivities {

	private ControllableActivities() {
	}

	/**
	 * No activity type of the project declares request signatures yet, so none is controllable.
	 * 
	 * @param activityTypeName
	 *          the name of the activity type
	 * @return the signatures of the type, or null if the type is not controllable
	 */
	public static SignatureMetaData[] getSupportedTypes(String activityTypeName) {
		return null;
	}
}
