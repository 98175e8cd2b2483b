/*
 * Integer attribute whose only accepted value is 0.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPServiceVerify extends QMPBaseAttribute {
	
	public QMPServiceVerify() {
		super("ServiceVerify", QMPConstants.QMPServiceVerify_Code, QMPConstants.Type.Int, QMPConstants.QMPServiceVerify_Length, false);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException {
		// Unlike its sibling attributes, this validate does not call super.validate, so only the
		// value itself is checked.
		try {
			// getIntValue is called a second time to build the message, so the reported value is
			// read from the element again.
			if (element.getIntValue() != 0) {
				throw new QMPValidationException("Element" + this.getName() + " value is not correct . Expected value 0"
						+ " , Received value " + element.getIntValue());
			}
		} catch (IllegalTypeFormatException e) {
			throw new QMPValidationException("Element" + this.getName()
					+ " value type is not supported , Expected value 0");
		}

	}

}
