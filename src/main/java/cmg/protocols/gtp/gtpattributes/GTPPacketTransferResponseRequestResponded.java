/*
 * Defines a one-byte integer attribute whose validate rejects an element longer than one byte or
 * whose value differs from GTPConstants.GTPPacketTransferResponseRequestResponded_Value.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

/**
 * The Class GTPPacketTransferResponseRequestResponded represents GTPPacketTransferResponseRequestResponded IE
 */
public class GTPPacketTransferResponseRequestResponded extends GTPBaseAttribute {

	/**
	 * Instantiates a new GTPPacketTransferResponseRequestResponded
	 */
	public GTPPacketTransferResponseRequestResponded(){
		// The length of 1 sets both the size limit checked in validate and the byte slice
		// GTPPacketBase cuts for this attribute.
		super("GTPPacketTransferResponseRequestResponded",1,GTPConstants.Type.Int);
	}

	public void validate(GTPElement incomingRequest) throws GTPValidationException {
		if(incomingRequest.getSize() > getMaxLength())
			throw new GTPValidationException(getName() + "greater than expected length");

		try{
			// Size is checked before the value, so an oversized element fails with the length
			// message even when its value would match.
			if(incomingRequest.getIntValue()!= GTPConstants.GTPPacketTransferResponseRequestResponded_Value)
				throw new GTPValidationException(getName() + "value different than expected");
		}catch(IllegalTypeFormatException ex){
			throw new GTPValidationException(getName() + "value different than expected");
		}
	}
}
