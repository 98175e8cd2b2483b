/*
 * Defines the ungrouped, Int-typed Flags attribute under the shared default child-node code.
 * validate runs the base length check and then accepts only a value listed in QMPConstants.Flags.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPFlags extends QMPBaseAttribute {

	public QMPFlags()
	{
		super("Flags", QMPConstants.QMPChildNodesCode_default, QMPConstants.Type.Int,QMPConstants.QMPFlags_Length, false);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException 
	{
		super.validate(element);
		int flagType ;
		try 
		{
			flagType = element.getIntValue();
			
			for (int i : QMPConstants.Flags)
			{
				if ( i == flagType)
					return;
			}
			
			// Reached only after the whole list is scanned without a match.
			throw new QMPValidationException("Illegal Flag Value :" + flagType);
		
		} catch (IllegalTypeFormatException e)
		{
			throw new QMPValidationException("Illegal value in element :" + this.getName() );
		}
		
		
	}
	
}
