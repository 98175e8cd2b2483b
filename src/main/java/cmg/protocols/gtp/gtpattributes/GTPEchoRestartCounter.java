/*
 * One-byte restart counter field for echo messages, read from the map event key GTPRestartCounter
 * by the inherited constructElement and checked by validate.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPEchoRestartCounter extends GTPBaseAttribute
{
  public GTPEchoRestartCounter()
  {
    super("GTPRestartCounter", 1, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() > getMaxLength()){
                  throw new GTPValidationException(getName() + "greater than expected length");
    }
    try{
          // Accepts any value in the inclusive range from GTPEchoRestartCounter_MinValue to
          // GTPEchoRestartCounter_MaxValue, read unsigned, so the byte 0xFF counts as 255.
          if ( input.getIntValue() < GTPConstants.GTPEchoRestartCounter_MinValue || input.getIntValue() > GTPConstants.GTPEchoRestartCounter_MaxValue ){
                  throw new GTPValidationException (getName() + "value different than expected");
          }
        }catch (IllegalTypeFormatException ex ){
          throw new GTPValidationException (getName() + "value different than expected");
        }
  }

}
