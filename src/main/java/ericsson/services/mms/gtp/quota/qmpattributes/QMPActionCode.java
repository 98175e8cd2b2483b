/*
 * Defines the ungrouped, Int-typed ActionCode attribute. Validation applies the base length check,
 * then a linear search of QMPConstants.ActionCodes that returns on the first match.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPActionCode extends QMPBaseAttribute {

	public QMPActionCode()
	{
		super("ActionCode", QMPConstants.QMPChildNodesCode_default, QMPConstants.Type.Int,QMPConstants.QMPActionCode_Length, false);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException 
	{
		super.validate(element);
		int actionCode ;
		try 
		{
			actionCode = element.getIntValue();
			
			for (int i : QMPConstants.ActionCodes)
			{
				if ( i == actionCode)
					return;
			}
			
			// Reached only when no listed code matched. The message carries the rejected value,
			// while a type mismatch below reports only the attribute name.
			throw new QMPValidationException("Illegal Action Code :" + actionCode);
		
		} catch (IllegalTypeFormatException e)
		{
			throw new QMPValidationException("Illegal value in element :" + this.getName() );
		}
		
	
		
	}
}
