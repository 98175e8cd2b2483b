/*
 * Integer child attribute whose value must, after base validation, appear in QMPConstants.Units,
 * the same set QMPUnits checks.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPQualifiedQuandronUnits extends QMPBaseAttribute {
	public QMPQualifiedQuandronUnits() {
		super("QualifiedQuandronUnits", QMPConstants.QMPChildNodesCode_default, QMPConstants.Type.Int, QMPConstants.QMPQualifiedQuandronUnits_Length, false);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException {
		super.validate(element);
		try {
			int unitValue = element.getIntValue();
			// Returns on the first match. Falling through the loop means the value is not listed.
			for (int i : QMPConstants.Units)
				if (i == unitValue)
					return;
			throw new QMPValidationException("Illegal Unit Value :" + unitValue);
		} catch (IllegalTypeFormatException e) {
			throw new QMPValidationException("Illegal value in element :" + getName());
		}
	}
}
