/*
 * One-byte record format field of a packet transfer, built by the inherited constructElement and
 * accepted only when it equals GTPPacketTransferRecordFormat_Value.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPPacketTransferRecordFormat extends GTPBaseAttribute
{
  public GTPPacketTransferRecordFormat()
  {
    super("GTPPacketTransferRecordFormat", 1, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() > getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
    try{
      // The byte is read unsigned, so the constant must lie in 0 to 255 for any element to pass.
      if ( input.getIntValue() != GTPConstants.GTPPacketTransferRecordFormat_Value ){
        throw new GTPValidationException (getName() + "value different than expected");
      }
    }catch (IllegalTypeFormatException ex ){
      throw new GTPValidationException (getName() + "value different than expected");
    }
  }

}
