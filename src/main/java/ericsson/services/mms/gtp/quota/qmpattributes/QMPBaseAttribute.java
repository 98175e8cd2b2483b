/*
 * Holds the fixed description of a protocol attribute: name, code, value type, maximum byte length
 * and grouped flag. validate checks the maximum length, and subclasses call it before their own
 * value checks. constructElement turns a named string parameter from a MapEvent into an encoded
 * QMPElement.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.GTPUtil;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.services.mapevent.MapEvent;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

public abstract class QMPBaseAttribute implements QMPAttribute
{
	private String attributeName;
	private int attributeCode;
	private QMPConstants.Type attributeType;
	private int maxLength;
	private boolean isGrouped;
	
	
	public QMPBaseAttribute(String name, int code, QMPConstants.Type attributetype, int maxlen, boolean grouped)
	{
		this.attributeName = name;
		this.attributeCode = code;
		this.attributeType = attributetype;
		this.maxLength     = maxlen;
		this.isGrouped     = grouped;
	}
	
	
	/**
	 * Shorter form for attributes with no declared value type: the type is Undefined and the
	 * attribute is ungrouped.
	 */
	public QMPBaseAttribute(String name, int code, int maxlen )
	{
		this(name,code,QMPConstants.Type.Undefined,maxlen,false);
		
	}
	
	@Override
	public int getCode() 
	{
		return attributeCode;
	}

	@Override
	public int getMaxLength() 
	{
		return maxLength;
	}

	@Override
	public String getName()
	{
		return attributeName;
	}

	@Override
	public QMPConstants.Type getType()
	{
		return attributeType;
	}

	@Override
	public void validate(QMPElement element) throws QMPValidationException 
	{
		// Compares the raw byte count, not the decoded value; an element exactly maxLength bytes
		// long passes.
		if (element.getBytes().length > this.getMaxLength())
			throw new QMPValidationException("Element" + this.getName() + "greater than maximum length" );
		
	}

	
	@Override
	public boolean isGrouped() 
	{
		return isGrouped;
	}


	@Override
	public QMPElement constructElement(MapEvent m) throws QMPValidationException
	{
		String value;
		// The MapEvent key must equal the attribute name, for example UserIndex.
		if (!m.containsKey(this.getName()))
			throw new QMPValidationException("Parameter name expected in the map Event");
		if (!this.isGrouped())
		{
			// Ungrouped Elements -  Simple Element like UserIndex, Request Comprising one Parameter Name
			// MapEvent holds a single item - construct the listItem and return
			value = (String) m.getParameter(this.attributeName);
			try
			{	
				// The parameter must be stored as a String, since the line above casts it. Turning
				// it into bytes is left to GTPUtil.constructResponseBytes, whose type error is
				// rethrown as a validation error.
				byte[] result = GTPUtil.constructResponseBytes(this, value);
				return (new QMPElement(this, result));
			} catch(IllegalTypeFormatException ie)
			{
				throw new QMPValidationException(ie.getMessage());
			}
			
			
		} else 
		{
			// Grouped attributes have no generic encoding here; a subclass must override this
			// method.
			throw new QMPValidationException("Grouped Type construct should be overriden");
		}
	}

}
