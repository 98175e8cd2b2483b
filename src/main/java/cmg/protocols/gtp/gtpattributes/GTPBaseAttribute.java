/*
 * Abstract base for the GTP fields: subclasses fix a name, a byte length and a data type and
 * supply validate, while constructElement reads the map event entry keyed by that name into a
 * GTPElement marked mandatory.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.services.mapevent.MapEvent;

public abstract class GTPBaseAttribute implements GTPAttribute
{
  private final int maxlength;
  private final String name;
  private GTPConstants.Type datatype;

  public String getName()
  {
    return name;
  }

  public GTPConstants.Type getType()
  {
    return datatype;
  }

  public int getMaxLength()
  {
    return maxlength;
  }

  public GTPBaseAttribute(String name,int maxlen)
  {
    this.name = name;
    this.maxlength = maxlen;
    datatype = GTPConstants.Type.Undefined;
  }

  public GTPBaseAttribute(String name,int maxlen,GTPConstants.Type datatype)
  {
    this(name,maxlen);
    this.datatype = datatype;
  }

  public abstract void validate(GTPElement value) throws GTPValidationException;

  public GTPElement constructElement(MapEvent event) throws GTPValidationException
  {
    // A non-numeric entry makes Integer.parseInt throw NumberFormatException, which is not caught
    // here.
    if(event.containsKey(getName())){

      int value = Integer.parseInt((String)event.get(getName()));

      // Length 1 keeps value % 256, so 300 becomes 44; any other length gives two big-endian
      // bytes, so 300 becomes {1, 44}.
      if ( getMaxLength() == 1 ){
        byte[] bytes = new byte[1];
        bytes[0] = (byte)(value%256);

        return new GTPElement(this,bytes,true);
      }else{
        byte[] bytes = new byte[2];
        bytes[1] = 0x00;
        bytes[0] = 0x00;
        bytes[0] = (byte)(value / 256);
        bytes[1] = (byte)(value % 256);

        return new GTPElement(this,bytes,true);
      }
    }else{
      throw new GTPValidationException("Parameter name expected in the map Event");
    }
  }
}
