/*
 * Defines a two-byte integer attribute whose validation checks the length limit and that the bytes
 * read as an int, accepting any resulting value.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

/**
 * The Class GTPPacketTransferResponseSequence represents GTPPacketTransferResponseSequence IE
 */
public class GTPPacketTransferResponseSequence extends GTPBaseAttribute {

	/**
	 * Instantiates a new GTPPacketTransferResponseSequence
	 */
	public GTPPacketTransferResponseSequence(){
		super("GTPPacketTransferResponseSequence",2,GTPConstants.Type.Int);
	}

	public void validate(GTPElement incomingRequest)throws GTPValidationException {
		if(incomingRequest.getSize() > getMaxLength())
			throw new GTPValidationException(getName() + "greater than expected length");
		
		try{
			// The value is read only to prove that it parses and is then discarded, so any
			// sequence number passes.
			incomingRequest.getIntValue();
		}catch(IllegalTypeFormatException ex){
			throw new GTPValidationException(getName() + "value different than expected");
		}
	}
}
