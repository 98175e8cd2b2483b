/*
 * Two-byte header length field, read by the inherited constructElement as two big-endian bytes.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPHeaderLength extends GTPBaseAttribute
{
  public GTPHeaderLength()
  {
    super("GTPHeaderLength", 2, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() > getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
    try{
      // Only the length is checked: the value is read but not range-tested, so anything from 0 to
      // 65535 is accepted.
      input.getIntValue();
    }catch (IllegalTypeFormatException ex ){
      throw new GTPValidationException (getName() + "value different than expected");
    }
  }

}
