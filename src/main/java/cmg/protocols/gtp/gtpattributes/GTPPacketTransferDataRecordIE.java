/*
 * One-byte information element type for packet transfer data records, checked first for presence
 * and then for its expected value.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

/** Corresponds to Information Element Type in the GTP Messages
 */
public class GTPPacketTransferDataRecordIE extends GTPBaseAttribute{

  public GTPPacketTransferDataRecordIE ()
  {
    super ("GTPPacketTransferDataRecordIE", 1, GTPConstants.Type.Int);
  }
  
  public void validate(GTPElement input) throws GTPValidationException
  {
    try{
      // Exactly one byte with a nonzero value counts as present; a wrong-sized or zero element is
      // tagged Mandatory IE Missing before any value comparison.
      if ((input.getSize() > getMaxLength()) || (input.getSize() < getMaxLength()) || (input.getIntValue()==0) ){
        throw new GTPValidationException(getName() + " either not found or of unexpected length","Mandatory IE Missing");
      }
      // Must then equal GTPPacketTransferDataRecordIE_Value, otherwise Mandatory IE Incorrect.
      if ( input.getIntValue() !=  GTPConstants.GTPPacketTransferDataRecordIE_Value ){
        throw new GTPValidationException (getName() + " value different than expected","Mandatory IE Incorrect");
      }
    }catch (IllegalTypeFormatException ex ){
      throw new GTPValidationException (getName() + " value different than expected","Mandatory IE Incorrect");
    }
  }
}
