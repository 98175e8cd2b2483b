/*
 * Defines the ungrouped, Int-typed Action attribute. An element is accepted only if it passes the
 * base length check and its integer value is one of QMPConstants.Action.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public class QMPAction extends QMPBaseAttribute {

	public QMPAction()
	{
		// Shares the code QMPChildNodesCode_default with the other child attributes ActionCode and
		// Flags.
		super("Action", QMPConstants.QMPChildNodesCode_default, QMPConstants.Type.Int,QMPConstants.QMPAction_Length, false);		
	}
	
	@Override
	public void validate(QMPElement element) throws QMPValidationException 
	{
		super.validate(element);
		int action ;
		try 
		{
			action = element.getIntValue();
			
			for (int i : QMPConstants.Action)
			{
				if ( i == action)
					return;
			}
			
			throw new QMPValidationException("Illegal Action Value :" + action);
		
		} catch (IllegalTypeFormatException e)
		{
			throw new QMPValidationException("Illegal value in element :" + this.getName() );
		}
		
		
	}

}
