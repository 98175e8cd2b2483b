/*
 * One-byte information element type for node alive messages, read from the map event key
 * GTPNodeAddressIE by the inherited constructElement.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

/** Corresponds to Information Element Type in the GTP Messages
 */
public class GTPNodeAliveIE extends GTPBaseAttribute{

  public GTPNodeAliveIE ()
  {
    super ("GTPNodeAddressIE", 1, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() > getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
    try{
      // Only GTPNodeAliveNodeAddressIE_Value is accepted; a longer element is rejected before its
      // value is read.
      if ( input.getIntValue() != GTPConstants.GTPNodeAliveNodeAddressIE_Value ){
        throw new GTPValidationException (getName() + "value different than expected");
      }
    }catch (IllegalTypeFormatException ex ){
      throw new GTPValidationException (getName() + "value different than expected");
    }
  }

}
