/*
 * Message type header attribute. After base validation, its integer value must be one of
 * QMPConstants.MessageType_Set.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPMessageType extends QMPBaseAttribute {
	public QMPMessageType() {
		super("MessageType", QMPConstants.QMPHeaderMessage_Code, QMPConstants.Type.Int, QMPConstants.QMPMessageType_Length, false);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException {
		super.validate(element);
		try {
			int messageType = element.getIntValue();
			// This is a linear search. A match returns at once, and falling out of the loop leads
			// to the unsupported-service error.
			for (int i : QMPConstants.MessageType_Set)
				if (i == messageType)
					return;
			throw new QMPValidationException("Illegal Message Type :" + messageType, "Service Not Supported");
		} catch (IllegalTypeFormatException e) {
			throw new QMPValidationException("Illegal value in element :" + getName(),
					"Service Not Supported");
		}
	}
}
