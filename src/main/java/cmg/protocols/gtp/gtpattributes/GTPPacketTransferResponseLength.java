/*
 * Defines a two-byte integer attribute that accepts an element only if it is at most two bytes
 * long and its integer value equals GTPConstants.GTPPacketTransferResponselength_Value.
 * GTPPacketBase runs validate on each element of its incoming and outgoing lists.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

/**
 * The Class GTPPacketTransferResponseLength represents GTPPacketTransferResponseLength IE
 */
public class GTPPacketTransferResponseLength extends GTPBaseAttribute {
	
	/**
	 * Instantiates a new GTPPacketTransferResponseLength
	 */
	public GTPPacketTransferResponseLength(){
		// The 2 is the max length that validate checks. GTPPacketBase also uses it as the size of
		// this attribute's slice of raw input.
		super("GTPPacketTransferResponseLength",2,GTPConstants.Type.Int);
	}

	public void validate(GTPElement incomingRequest) throws GTPValidationException {
		if(incomingRequest.getSize() > getMaxLength())
			throw new GTPValidationException(getName() + "greater than expected length");
		try{
			// getIntValue may throw IllegalTypeFormatException, and the catch below reports that
			// as the same mismatch error.
			if(incomingRequest.getIntValue() != GTPConstants.GTPPacketTransferResponselength_Value)
				throw new GTPValidationException(getName() + "value different than expected");
		}catch(IllegalTypeFormatException ex){
			throw new GTPValidationException(getName() + "value different than expected");
		}
	}
	
}
