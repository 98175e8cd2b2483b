package cmg.runtime.congestion.controller;

import cmg.runtime.engine.processing.SignatureMetaData;
import cmg.services.ServiceNotAvailableException;
import cmg.services.Services;
import cmg.services.model.ActivityType;
import cmg.services.model.Model;

/**
 * Tells which activity types are under congestion control and which request signatures they
 * take: those whose type in the manager's model lists signatures.
 */
public class ControllableActivities {

	private ControllableActivities() {
	}

	/**
	 * @param activityTypeName
	 *          the name of the activity type
	 * @return the signatures of the type, or null if the type is not controllable (the model does
	 *         not hold it, or it lists no signatures)
	 * @throws ServiceNotAvailableException
	 *           if the model can't be had from the manager
	 */
	public static SignatureMetaData[] getSupportedSignatures(String activityTypeName)
			throws ServiceNotAvailableException {
		Model model = Services.getModel();
		ActivityType type = (model == null ? null : model.getType(activityTypeName));
		if (type == null || type.getSignatures().length == 0) {
			return null;
		}
		String[] names = type.getSignatures();
		SignatureMetaData[] signatures = new SignatureMetaData[names.length];
		for (int i = 0; i < names.length; i++) {
			signatures[i] = new SignatureMetaData(names[i]);
		}
		return signatures;
	}
}
