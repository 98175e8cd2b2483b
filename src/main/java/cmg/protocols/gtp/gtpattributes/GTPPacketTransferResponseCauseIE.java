/*
 * One-byte information element type for the packet transfer response cause, accepted only when it
 * equals GTPPacketTransferResponseCauseIE_Value.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

/** Corresponds to Information Element Type in the GTP Messages
 */
public class GTPPacketTransferResponseCauseIE extends GTPBaseAttribute{

  public GTPPacketTransferResponseCauseIE ()
  {
    super ("GTPPacketTransferResponseCauseIE", 1, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    // Unlike the command and data record IE types, this one has no separate missing check and
    // attaches no cause string to its exceptions.
    if (input.getSize() > getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
    try{
      if ( input.getIntValue() != GTPConstants.GTPPacketTransferResponseCauseIE_Value){
        throw new GTPValidationException (getName() + "value different than expected");
      }
    }catch (IllegalTypeFormatException ex ){
      throw new GTPValidationException (getName() + "value different than expected");
    }
  }
}
