/*
 * One-byte packet transfer command field that validate accepts only when its value equals
 * GTPPacketTransferCommand_Value.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPPacketTransferCommand extends GTPBaseAttribute
{
  public GTPPacketTransferCommand()
  {
    super("GTPPacketTransferCommand", 1, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    // Only oversize elements are rejected here; a one-byte element then goes on to the value
    // comparison.
    if (input.getSize() > getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
    try{
      if ( input.getIntValue()!=GTPConstants.GTPPacketTransferCommand_Value ){
        throw new GTPValidationException (getName() + "value different than expected");
      }
    }catch (IllegalTypeFormatException ex ){
      throw new GTPValidationException (getName() + "value different than expected");
    }
  }

}
