/*
 * Two-byte length field in node alive messages, read from the map event key GTPIPADDRESSLENGTH by
 * the inherited constructElement.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPNodeAliveLength extends GTPBaseAttribute{

  public GTPNodeAliveLength()
  {
    super ("GTPIPADDRESSLENGTH", 2, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
        if (input.getSize() > getMaxLength()){
                  throw new GTPValidationException(getName() + "greater than expected length");
        }
    try{
          // The value, read as two big-endian bytes, must equal GTPNodeAliveIPLength_Value
          // exactly; a mismatch and a read failure give the same message.
          if ( input.getIntValue() != GTPConstants.GTPNodeAliveIPLength_Value ){
                  throw new GTPValidationException (getName() + "value different than expected");
          }
        }catch (IllegalTypeFormatException ex ){
          throw new GTPValidationException (getName() + "value different than expected");
        }
  }

}
