/*
 * Four-byte IPv4 address field: it overrides constructElement to split the dotted-decimal string
 * under key GTPIPV4Address into one byte per part, and validate demands exactly four bytes.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.services.mapevent.MapEvent;

import java.util.StringTokenizer;

/** IPv4 address carried in the Node Alive messages, given as dotted decimal in the map event
 */
public class GTPNodeAliveIPAddress extends GTPBaseAttribute{

  public GTPNodeAliveIPAddress ()
  {
    super ("GTPIPV4Address", 4, GTPConstants.Type.Bytes);
  }

  public void validate(GTPElement input) throws GTPValidationException
  {
    if (input.getSize() != getMaxLength()){
      throw new GTPValidationException(getName() + "greater than expected length");
    }
  }

  public GTPElement constructElement(MapEvent event) throws GTPValidationException
  {
    if(event.containsKey(getName())){
      try{
        String value = (String) event.get(getName());
        StringTokenizer tokenizer = new StringTokenizer(value,".");

        byte[] ipbytes = new byte[4];
        for ( int i=0; i<3; i++ ){
          ipbytes[i] = 0x00;
        }
        int i = 0;
        while ( tokenizer.hasMoreTokens() ){
          // Each part is cast to a byte, so 200 is stored as -56 and reads back as 200; fewer than
          // four parts leave the last bytes zero.
          ipbytes[i++] = (byte)Integer.parseInt(tokenizer.nextToken());
        }
        return new GTPElement(this,ipbytes,true);
      }catch (Exception ex){
        throw new GTPValidationException(ex.getMessage());
      }
    }else{
      throw new GTPValidationException("Parameter name expected in the map Event");
    }
  }
}
