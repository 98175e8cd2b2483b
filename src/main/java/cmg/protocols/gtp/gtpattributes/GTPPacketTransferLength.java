/*
 * Two-byte packet transfer length field; validate rejects only elements longer than two bytes and
 * accepts any value from 0 to 65535.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPPacketTransferLength extends GTPBaseAttribute
{
  public GTPPacketTransferLength()
  {
    super("GTPPacketTransferLength", 2, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() > getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
    try{
      // Read only to turn an IllegalTypeFormatException into a GTPValidationException; no range is
      // applied.
      input.getIntValue();
    }catch (IllegalTypeFormatException ex ){
      throw new GTPValidationException (getName() + "value different than expected");
    }
  }

}
