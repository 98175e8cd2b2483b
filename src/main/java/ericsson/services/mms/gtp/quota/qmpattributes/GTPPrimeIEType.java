/*
 * Defines the GTP Prime IE type as an Int-typed, ungrouped QMPBaseAttribute. An element is
 * validated by the base length check, followed by an exact comparison of its integer value against
 * QMPConstants.GTPPrimeIEType_Value.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class GTPPrimeIEType extends QMPBaseAttribute {

	
	public GTPPrimeIEType() 
	{
		super("GTPPrimeIEType", QMPConstants.GTPPrimeIEType_code, QMPConstants.Type.Int,QMPConstants.GTPPrimeIEType_Length, false);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException 
	{
		super.validate(element);
		
		int pvt_ext;
		
		try
		{
			pvt_ext = element.getIntValue();
			if (pvt_ext != QMPConstants.GTPPrimeIEType_Value)
			throw new QMPValidationException("GTP Prime IE - Pvt. Ext. Value incorrect (not equal to 255) !");
		} catch (IllegalTypeFormatException e )
		{
			// A type mismatch from getIntValue is rethrown as a validation error, so callers
			// handle one exception type.
			throw new QMPValidationException("Type Conversion Error encountered! " + e.getMessage());
		}
	}
	
	
}
