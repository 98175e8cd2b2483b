/*
 * Session type attribute. After base validation, its integer value must appear in
 * QMPConstants.SessionTypes.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPSessionType extends QMPBaseAttribute {
	public QMPSessionType() {
		super("SessionType", QMPConstants.QMPSessionType_Code, QMPConstants.Type.Int, QMPConstants.QMPSessionType_Length, false);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException {
		super.validate(element);
		try {
			int sessionType = element.getIntValue();
			// Returns on the first matching type. Reaching the end of the loop means the value is
			// unlisted and an error follows.
			for (int i : QMPConstants.SessionTypes)
				if (i == sessionType)
					return;
			throw new QMPValidationException("Illegal Session Type :" + sessionType);
		} catch (IllegalTypeFormatException e) {
			throw new QMPValidationException("Illegal value in element :" + getName());
		}
	}
}
