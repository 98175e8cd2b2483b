/*
 * Units child attribute. After base validation, its integer value must appear in
 * QMPConstants.Units.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPUnits extends QMPBaseAttribute {
	public QMPUnits()
	{
		super("Units", QMPConstants.QMPChildNodesCode_default,QMPConstants.Type.Int,QMPConstants.QMPUnits_Length,false);
	}
	
	@Override
	public void validate(QMPElement element) throws QMPValidationException {
		super.validate(element);
		try
		{
			int unitValue=element.getIntValue();
			// Scans the allowed units and returns on a match. Leaving the loop means no entry
			// matched, and a value that cannot be read as an int fails by name.
			for(int i:QMPConstants.Units) 
				if(i == unitValue) 
					return;
			throw new QMPValidationException("Illegal Unit Value :"+unitValue);
		}
		catch (IllegalTypeFormatException e) 
		{
			throw new QMPValidationException("Illegal value in element :"+ this.getName());
		}
	}

}
