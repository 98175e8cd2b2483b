/*
 * IP address child attribute of byte type that adds a maximum-length check to the base validation.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPIPAddress extends QMPBaseAttribute {
	public QMPIPAddress() {
		super("IPAddress", QMPConstants.QMPChildNodesCode_default, QMPConstants.Type.Bytes, QMPConstants.QMPIPAddress_Length, false);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException {
		super.validate(element);
		// Any exception here, including the length failure, is rethrown with the
		// illegal-type-format message, so that is the message callers receive.
		try {	
		
			if( element.getBytes().length > getMaxLength())
				throw new QMPValidationException(getName()+"greater than expected length");
		
		}catch( Exception ex) {
			throw new QMPValidationException("Illegal type format found at"+getName());
		}
	}
}
