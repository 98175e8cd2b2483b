/*
 * One-byte count of records in a packet transfer, which validate pins to the single value
 * GTPPacketTransferNumberofRecords_Value.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPPacketTransferNumberofRecords extends GTPBaseAttribute
{
  public GTPPacketTransferNumberofRecords()
  {
    super("GTPPacketTransferNumberofRecords", 1, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() > getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
    try{
      // Any other count, read unsigned from the one byte, is rejected, so a message carrying a
      // different number of records fails here.
      if ( input.getIntValue() != GTPConstants.GTPPacketTransferNumberofRecords_Value ){
        throw new GTPValidationException (getName() + "value different than expected");
      }
    }catch (IllegalTypeFormatException ex ){
      throw new GTPValidationException (getName() + "value different than expected");
    }
  }

}
