/*
 * Describes the GTP Prime IE type through the three-argument base constructor, so its own type is
 * Undefined. validate skips the base length check and only compares the element's integer value
 * with QMPConstants.GTPPrimeIEType_Value.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPGTPPrimeIEType extends QMPBaseAttribute 
{

	public QMPGTPPrimeIEType() 
	{
		super("GTPPrimeIEType",QMPConstants.GTPPrimeIEType_code,QMPConstants.GTPPrimeIEType_Length);
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException 
	{
		try
		{
			int t = element.getIntValue();
			if ((t != QMPConstants.GTPPrimeIEType_Value))
				throw new QMPValidationException("Unexpected parameter Value for attribute " + this.getName());
    	} catch (Exception ex)
		{
			// Also catches the value check's own exception, so every failure gets this message.
			throw new QMPValidationException("Unexpected parameter Value for attribute " + this.getName());
		}
	}

}
