/*
 * Two-byte record format version field of a packet transfer, which must equal
 * GTPPacketTransferRecordFormatVersion_Value.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPPacketTransferRecordFormatVersion extends GTPBaseAttribute
{
  public GTPPacketTransferRecordFormatVersion()
  {
    super("GTPPacketTransferRecordFormatVersion", 2, GTPConstants.Type.Int);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() > getMaxLength()){
                  throw new GTPValidationException(getName() + " greater than expected length");
    }
    try{
          // The two bytes are combined big-endian, e.g. {0x01, 0x02} gives 258, before the
          // comparison; a mismatch or read failure carries Data Format Version Not Supported with
          // a leading space.
          if ( input.getIntValue()!= GTPConstants.GTPPacketTransferRecordFormatVersion_Value ){
                  throw new GTPValidationException (getName() + " value different than expected"," Data Format Version Not Supported");
          }
        }catch (IllegalTypeFormatException ex ){
          throw new GTPValidationException (getName() + " value different than expected"," Data Format Version Not Supported");
        }
  }

}
