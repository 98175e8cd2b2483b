/*
 * One-byte header field that must equal GTPConstants.GTPHeader_FirstByte exactly, compared as a
 * raw byte rather than as an unsigned int.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;

public class GTPHeaderFirstByte extends GTPBaseAttribute
{
  public GTPHeaderFirstByte()
  {
    super("GTPHeaderFirstByte", 1, GTPConstants.Type.Bytes);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() > getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
    byte[] inp = input.getBytes();
    if ( inp[0] != GTPConstants.GTPHeader_FirstByte){
      // The second string, Version Not Supported, travels with the exception alongside the
      // message.
      throw new GTPValidationException (getName() + "is incompatible","Version Not Supported");
    }
  }

}
