/*
 * Quota server flags attribute that accepts only the integer value 1, after base validation.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPQuotaServerFlags extends QMPBaseAttribute {
	public QMPQuotaServerFlags() {
		super("QuotaServerFlags", QMPConstants.QMPQuotaServerFlags_Code, QMPConstants.Type.Int, QMPConstants.QMPQuotaServerFlags_Length, false);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException {
		super.validate(element);
		try {
			int flagValue = element.getIntValue();
			// Any other value, including 0, is rejected with the value in the message. A value
			// that cannot be read as an int is reported by attribute name instead.
			if (flagValue != 1)
				throw new QMPValidationException("Illegal Quota Server Flag :" + flagValue);
		} catch (IllegalTypeFormatException e) {
			throw new QMPValidationException("Illegal value in element :" + getName());
		}
	}
}
