/*
 * One-byte header message type field that validate restricts to a fixed set of known GTP message
 * types.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPHeaderMessageType extends GTPBaseAttribute
{
  public GTPHeaderMessageType()
  {
    super("GTPHeaderMessageType", 1, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() > getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
    try{
    	int messageType=input.getIntValue();//must be one of the specified GTP messageTypes
    	// Nine constants are accepted: echo request and response, version not supported, node
    	// alive request and response, redirection request and response, and data transfer request
    	// and response; a new message type must be added to this chain or it is rejected here.
    	if(messageType!=GTPConstants.GTPHeaderMessageType_EchoRequest &&
    	   messageType!=GTPConstants.GTPHeaderMessageType_EchoResponse &&
     	   messageType!=GTPConstants.GTPHeaderMessageType_VersionNotSupported &&
    	   messageType!=GTPConstants.GTPHeaderMessageType_NodeAliveRequest &&
     	   messageType!=GTPConstants.GTPHeaderMessageType_NodeAliveResponse &&
    	   messageType!=GTPConstants.GTPHeaderMessageType_RedirectionRequest &&
    	   messageType!=GTPConstants.GTPHeaderMessageType_RedirectionResponse &&
    	   messageType!=GTPConstants.GTPHeaderMessageType_DataTransferRequest &&
    	   messageType!=GTPConstants.GTPHeaderMessageType_DataTransferResponse){
       throw new GTPValidationException (getName() + "Version value different than expected");
    	}
    }catch (IllegalTypeFormatException ex ){
      // A failure to read the value is reported without the word Version that an unknown type's
      // message carries.
      throw new GTPValidationException (getName() + "value different than expected");
    }
  }

}
