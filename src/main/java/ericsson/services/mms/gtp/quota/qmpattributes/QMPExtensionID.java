/*
 * Defines the Int-typed, ungrouped ExtensionID attribute. validate runs the base length check and
 * accepts the element only if its integer value appears in QMPConstants.ExtensionID_Set, otherwise
 * reporting the rejected value.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPExtensionID extends QMPBaseAttribute {

	@Override
	public void validate(QMPElement element) throws QMPValidationException 
	{
		super.validate(element);
		int extID;
		try 
		{
			extID = element.getIntValue();
			for (int i : QMPConstants.ExtensionID_Set)
			{
				if ( i == extID)
					return;
			}
			
			throw new QMPValidationException("Illegal ExtensionID Value :" + extID);
		
		} catch (IllegalTypeFormatException e)
		{
			// Raised when the element's attribute is not typed Int, so no value can be shown.
			throw new QMPValidationException("Illegal value in element :" + this.getName() );
		}
	}

	public QMPExtensionID() 
	{
		super("ExtensionID", QMPConstants.QMPExtensionID_Code, QMPConstants.Type.Int,QMPConstants.QMPExtensionID_Length, false);
	}
	
}
