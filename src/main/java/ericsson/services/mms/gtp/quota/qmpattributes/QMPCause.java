/*
 * Defines the Int-typed, ungrouped Cause attribute with its own code. validate runs the base
 * length check and then accepts only a value found in QMPConstants.CauseCodes.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPCause extends QMPBaseAttribute
{

	public QMPCause() 
	{
		super("Cause", QMPConstants.QMPCause_Code, QMPConstants.Type.Int, QMPConstants.QMPCause_Length,false);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException 
	{
		super.validate(element);
		int cause ;
		try 
		{
			 cause = element.getIntValue();
			 for (int i : QMPConstants.CauseCodes)
				{
					if ( i == cause)
						return;
				}
				
				throw new QMPValidationException("Illegal Cause TLV Value in Quota Message :" + cause);
	
			
		} catch (IllegalTypeFormatException e)
		{
			// A non-Int attribute type surfaces here as a validation error naming the attribute
			// instead of the value.
			throw new QMPValidationException("Illegal value in element :" + this.getName() );
		}	
		
	}

}
