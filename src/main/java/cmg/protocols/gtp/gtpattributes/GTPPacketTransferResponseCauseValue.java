/*
 * One-byte response cause value of a packet transfer; validate checks only that it is at most one
 * byte long.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPPacketTransferResponseCauseValue extends GTPBaseAttribute
{
  public GTPPacketTransferResponseCauseValue()
  {
    super("GTPPacketTransferResponseCauseValue", 1, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() > getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
    try{
      // Read without comparison, so every cause value from 0 to 255 is accepted here.
      input.getIntValue();
    }catch (IllegalTypeFormatException ex ){
      throw new GTPValidationException (getName() + "value different than expected");
    }
  }

}
