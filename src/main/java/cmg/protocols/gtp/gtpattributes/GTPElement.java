/*
 * Holds one field's raw bytes with the attribute that defines it and a mandatory flag; attributes
 * build it in constructElement and read it back in validate.
 */
package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.IllegalTypeFormatException;

public class GTPElement
{
  private byte[] value;
  private GTPAttribute attribute;
  private boolean isMandatory;

  public GTPElement (GTPAttribute attribute, byte[] value,boolean isMandatory)
  {
    this.attribute = attribute;
    // Stored as given; getBytes returns this same array, so writes by either side change the
    // element.
    this.value = value;
    this.isMandatory = isMandatory;
  }

  public boolean isMandatory()
  {
    return isMandatory;
  }

  public void setMandatory(boolean isMandatory)
  {
    this.isMandatory = isMandatory;
  }

  public GTPConstants.Type getElementType()
  {
    return attribute.getType();
  }

  public int getIntValue() throws IllegalTypeFormatException
  {
    // Two bytes are read big-endian and unsigned, {0x01, 0x2C} giving 300; other lengths use only
    // the first byte, masked so 0xFF gives 255.
    if ( value.length == 2 ){
      int upperbyte=value[0]&0xFF;
      int lowerbyte=value[1]&0xFF;

      return (upperbyte*256) + lowerbyte;
    }else{
      int val = value[0]&0xff;
      return val;
    }
  }

  public String getStringValue() throws IllegalTypeFormatException
  {
    return new String(value);
  }

  public GTPAttribute getAttribute()
  {
    return attribute;
  }

  public void setAttribute(GTPAttribute attribute)
  {
    this.attribute = attribute;
  }

  public int getSize()
  {
    return value.length;
  }

  public byte [] getBytes()
  {
    return value;
  }
}
