package cmg.protocols.gtp;

import cmg.protocols.gtp.gtpattributes.GTPElement;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPAttribute;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPElement;

import java.util.StringTokenizer;

/**
 *This Class is used for collecting all utility methods that will be used for Construction of Byte array that
 *is to be sent
 *
 *<BR>
 */
public class GTPUtil {
	
	/**
	 * The method that will be used for moving Bytes
	 * @param src Source of bytes to be transferred
	 * @param destination the Destination byte array
	 * @param src_start start from which the source array has to be transferred
	 * @param dest_start start from which the destination array has to be filled
	 * @param num_bytes No of bytes to be transfered
	 * @throws ArrayIndexOutOfBoundsException Exception thrown in case not valid array index is passed				
	 */
	public static void moveBytestoArray(byte[] src, byte[] destination,int src_start, int dest_start, int num_bytes)
	throws ArrayIndexOutOfBoundsException
	{
		// Copies forward one byte at a time. If src and destination are the same array and the
		// target range starts inside the source range, bytes already overwritten are copied again.
		// A num_bytes of 0 or less copies nothing, and a bad index throws after earlier bytes were
		// written.
		for(int i =0; i<num_bytes;i++,src_start++,dest_start++)
		{
			destination[dest_start] = src[src_start];
		}
	}
	
	/**
	 * The method that will be used for retrieving String value from attribute value or data
	 * @param element the Element whose String value has to be retrieved
	 * @return The Retrieved Value as String, in dotted decimal form for IP address bytes
	 * @throws IllegalTypeFormatException if the attribute doesnt contain data in the known format. Invalid data exception
	 */
	
	public static String constructChildStringType(QMPElement element)
	throws IllegalTypeFormatException
	{
		// Grouped attributes have no single value and yield null.
		if(!element.getAttribute().isGrouped())
		{
			if(element.getAttribute().getType() == QMPConstants.Type.Int)
			{
				return String.valueOf(element.getIntValue() );				
			}else if(element.getAttribute().getType() == QMPConstants.Type.Bytes)
			{
				// A Bytes value becomes text only for the IPAddress attribute; any other name
				// gives an empty string.
				return constructStringFromUnknownType(element);
			}
			else if(element.getAttribute().getType() == QMPConstants.Type.Long)
			{
				return String.valueOf(element.getLongValue() );								
			}
			else if(element.getAttribute().getType() == QMPConstants.Type.SignedInt)
			{
				return String.valueOf(element.getSignedIntValue() );								
			}
			else if(element.getAttribute().getType() == QMPConstants.Type.SignedLong)
			{
				return String.valueOf(element.getSignedLongValue() );								
			}
			else if(element.getAttribute().getType() == QMPConstants.Type.String)
			{
				return element.getStringValue();				
			}
			else
			{
				// Any other type is decoded with the platform default charset.
				return new String( element.getBytes());
			}
		}
		return null;
	}
	/**
	 * The method used for constructing String when the type of the attribute is bytes and is not known at
	 * compile time.
	 * @param element the Element whose value needs to be known
	 * @return the String Representation of the Bytes
	 */
	public static String constructStringFromUnknownType(QMPElement element)
	{
		String result = new String("");
		// Exact, case-sensitive name match. Every other attribute returns an empty string, as does
		// an empty byte array.
		if(element.getAttribute().getName().equals("IPAddress"))
		{
			for(int i=0; i<element.getBytes().length; i++ )
			{
				// The mask undoes sign extension so each octet prints as 0..255; for example
				// (byte)0xC0 is -64 and prints as 192.
				int current = (0x000000FF & ((int)element.getBytes()[i] ));
				result = result.concat(String.valueOf(  current ));
				if(i!=element.getBytes().length-1)
				{
					result = result.concat(".");
				}
				
			}
			return result;
		}
		return result;
	}
	
	/**
	 * This method is used for converting String input to bytes
	 * @param attribute Attribute which is mapped to this value
	 * @param value The value that needs to be converted to bytes
	 * @return The Bytes array to be used, containing the value in the specific Byte length
	 * according to the Maximum length provided in the attribute
	 * @throws IllegalTypeFormatException will be thrown if the actual length of the parameter
	 * is greater than the maximum length of the attribute
	 */
	
	public static byte[] constructResponseBytes(QMPAttribute attribute, String value)
	throws IllegalTypeFormatException
	{
		if(attribute.getType() == QMPConstants.Type.Int)
		{
			int actualsize=0;
			// parseInt throws NumberFormatException, not IllegalTypeFormatException, for
			// non-numeric text.
			int currentValue = Integer.parseInt(value);
			int tempValue = currentValue;
			// Counts the minimal byte count of the value. For 300 the loop goes 300 -> 1 -> 0, so
			// 2 bytes. Zero needs 0 bytes and always fits.
			while(tempValue>0)
			{
				
				tempValue = tempValue/256;
				actualsize++;
			}
			if(actualsize>attribute.getMaxLength())
			{
				throw new IllegalTypeFormatException("Given value for attribute "+attribute.getName()+" cannot be fit in its maximum length "
						                             +String.valueOf(attribute.getMaxLength()));
			}
			int size=0;
			// The output is always exactly getMaxLength() bytes, big-endian, with unused leading
			// bytes left as GTPDefaultByte.
			byte[] response = new byte[attribute.getMaxLength()];
			for(int i=0; i<response.length;i++)
				response[i]= (byte) GTPConstants.GTPDefaultByte;
			//generation logic here
			
			size =attribute.getMaxLength() ;
			int i = 0;
			while(size>0)
			{
				int value2 = (int)Math.pow(256,size-1);
				// Example with maxLength 3 and value 300: 300/65536 gives 0, 300/256 gives 1 with
				// remainder 44, and 44/1 gives 44, so the result is {0x00, 0x01, 0x2C}. The cast
				// truncates the double quotient.
				response[i] = (byte) (currentValue/Math.pow(256,size-1));
				currentValue = currentValue % value2;
				size--;i++;				
			}
			
			return response;
		}
		else if(attribute.getType() == QMPConstants.Type.Bytes)
		{
			if(attribute.getName().equals("IPAddress"))
			{
				//construct bytes
				StringTokenizer thisString = new StringTokenizer(value,".");
				byte[] response = new byte[4];
				int i=0;
				// At most four dot-separated tokens are used; missing ones leave 0 bytes and
				// extras are ignored. Each number is cast to a byte, so 255 becomes 0xFF. The
				// result is always 4 bytes, whatever getMaxLength() is.
				while(thisString.hasMoreTokens() && i<4)
				{
					response[i] = (byte) (Integer.parseInt(thisString.nextToken() ));
					i++;
				}
				return response;
			}
			//for all other parameters send the string value
			if(value.getBytes().length > attribute.getMaxLength())
			{
				throw new IllegalTypeFormatException("Given value for attribute "+attribute.getName()+" cannot be fit in its maximum length "
                                                     +String.valueOf(attribute.getMaxLength()));				
			}
			return value.getBytes();
			
		}
		else if(attribute.getType() == QMPConstants.Type.Long)
		{
			int actualsize=0;
			long currentValue = Long.parseLong(value);
			long tempValue = currentValue;
			// Same sizing and big-endian layout as the Int branch, in long arithmetic.
			while(tempValue>0)
			{			
				tempValue = tempValue/256;
			    actualsize++;
			}
			if(actualsize>attribute.getMaxLength())
			{
				throw new IllegalTypeFormatException("Given value for attribute "+attribute.getName()+" cannot be fit in its maximum length "
						                             +String.valueOf(attribute.getMaxLength()));
			}
			int size=0;
			byte[] response = new byte[attribute.getMaxLength()];
			for(int i=0; i<response.length;i++)
				response[i]= (byte) GTPConstants.GTPDefaultByte;
			//generation logic here
			
			size =attribute.getMaxLength() ;
			int i = 0;
			while(size>0)
			{	
				long value2 = (long)Math.pow(256,size-1);
				response[i] = (byte) (currentValue/value2);
				currentValue = currentValue % value2;
				size--;i++;				
			}
			return response;
		}
		
		else if(attribute.getType() == QMPConstants.Type.SignedLong)
		{
			boolean isnegative = false;
			long currentValue = Long.parseLong(value);
			byte[] response = new byte[attribute.getMaxLength()];
			for(int i=0; i<response.length;i++)
				response[i]= (byte) GTPConstants.GTPDefaultByte;
			// The magnitude is encoded like the unsigned branches and negated afterwards. The size
			// check takes the absolute value (less one if negative): one byte for the sign bit and the
			// low seven bits, more for the bits above them, so one byte holds -128..127.
			if(currentValue<0)
			{
				//take 2's complement
				isnegative = true;					
				currentValue = -1*currentValue;
			}
			int actualsize=1;
			long tempValue = (isnegative ? currentValue - 1 : currentValue) / 128;
			while(tempValue>0)
			{			
				tempValue = tempValue/256;
			    actualsize++;
			}
			if(actualsize>attribute.getMaxLength())
			{
				throw new IllegalTypeFormatException("Given value for attribute "+attribute.getName()+" cannot be fit in its maximum length "
						                             +String.valueOf(attribute.getMaxLength()));
			}
			
			//generation logic here
			int size=0;				
			size =attribute.getMaxLength() ;
			int i = 0;
			while(size>0)
			{
				long value2 = (long)Math.pow(256,size-1);
				response[i] = (byte) (currentValue/value2);
				currentValue = currentValue % value2;
				size--;i++;				
			}			
			/**
			 * Complement all bytes, then add 1 from the right, carrying over 0xFF bytes
			 */
			if(isnegative)
			{
				byte[] negativeBytes = new byte[response.length];
				// Two's complement of the magnitude, with maxLength 2: -5 is {0x00,0x05}, inverted
				// to {0xFF,0xFA}, plus 1 gives {0xFF,0xFB}. For -256, {0x01,0x00} inverts to
				// {0xFE,0xFF}; the 0xFF byte becomes 0 and carries, giving {0xFF,0x00}.
				for(int k1 = response.length-1; k1>=0; k1--)
				{
					negativeBytes[k1] = (byte) (response[k1]^((byte) 0xff));
				}
				
				for(int k1 = response.length-1; k1>=0; k1--)
				{
					// Stops at the first byte from the right that is not 0xFF; each 0xFF passed
					// becomes 0 and carries the 1 leftwards.
					int cp = negativeBytes[k1] & 0x000000ff;
					if(cp != 255){
						negativeBytes[k1] +=1;
						break;
					}
					negativeBytes[k1] = 0;
				}
				return negativeBytes;
			
			}
			return response;
		}
		
		else if(attribute.getType() == QMPConstants.Type.SignedInt)
		{
			boolean isnegative = false;
			int currentValue = Integer.parseInt(value);
			byte[] response = new byte[attribute.getMaxLength()];
			for(int i=0; i<response.length;i++)
				response[i]= (byte) GTPConstants.GTPDefaultByte;
			
			// Same negation and size check as the SignedLong branch, done in int arithmetic.
			if(currentValue<0)
			{
				//take 2's complement
				isnegative = true;					
				currentValue = -1*currentValue;
			}
			int actualsize=1;
			int tempValue = (isnegative ? currentValue - 1 : currentValue) / 128;
			while(tempValue>0)
			{
				
				tempValue = tempValue/256;
			    actualsize++;
			}
			if(actualsize>attribute.getMaxLength())
			{
				throw new IllegalTypeFormatException("Given value for attribute "+attribute.getName()+" cannot be fit in its maximum length "
						                             +String.valueOf(attribute.getMaxLength()));
			}
			
			//generation logic here
			int size=0;				
			size =attribute.getMaxLength() ;
			int i = 0;
			
			while(size>0)
			{
				int value2 = (int)Math.pow(256,size-1);
				response[i] = (byte) (currentValue/Math.pow(256,size-1));
				currentValue = currentValue % value2;
				size--;i++;				
			}
			/**
			 * Complement all bytes, then add 1 from the right, carrying over 0xFF bytes
			 */
			if(isnegative)
			{
				byte[] negativeBytes = new byte[response.length];
				for(int k1 = response.length-1; k1>=0; k1--)
				{
					negativeBytes[k1] = (byte) (response[k1]^((byte) 0xff));
				}
				
				for(int k1 = response.length-1; k1>=0; k1--)
				{
					int cp = negativeBytes[k1] & 0x000000ff;
					if(cp != 255){
						negativeBytes[k1] +=1;
						break;
					}
					negativeBytes[k1] = 0;
				}
				return negativeBytes;
			
			}
			
			return response;
		}
		
		
		//fall back option, just give back value bytes
		if(value.getBytes().length > attribute.getMaxLength())
		{
			throw new IllegalTypeFormatException("Given value for attribute "+attribute.getName()+" cannot be fit in its maximum length "
					                             +String.valueOf(attribute.getMaxLength()));			
		}
		return value.getBytes();
	}
	
	/**
	 * This method is used for constructing parameters for Tag Length Values in protocol header
	 * According to our scheme one byte for tag and two bytes for length
	 * @param elementcode the element specification which will be used for elementType and length mapping
	 * @return the Byte array with the correct parameters
	 */
	
	public static byte[] constructTlvTypeParameters(int elementcode)
	{
		// The result is always 2 bytes, big-endian. Element codes 0..255 give {0x00, code}; for
		// example 0xFC gives {0x00, (byte)0xFC}, and 300 gives {0x01, 0x2C}.
		int size=0;
		int currentValue = elementcode;
		int tempValue = currentValue;
		while(tempValue>=256)// 2 bytes up to 65535 can be represented 
		{			
			size++;
			tempValue = tempValue/256;
		}
		//generation logic
		byte[] response = new byte[2];
		for(int i = 0; i<response.length;i++)
			response[i]=0x00;
		int j = 1 - size;		
		while(size>=0)
		{
			response[j] = (byte) (Math.floor(currentValue/Math.pow(256,size)));
			
			size--;j++;				
		}
				
		return response;
		
	}
	
	/**
     * The method used for constructing String when the type of the attribute is bytes and is not known at
     * compile time.
     * @param element the Element whose value needs to be known
     * @return the String Representation of the Bytes
     */
    public static String constructStringFromUnknownType(GTPElement element)
    {
        String result = new String("");
        // Same rendering as the QMPElement overload, but keyed on the exact name GTPIPV4Address;
        // other attributes give an empty string.
        if(element.getAttribute().getName().equals("GTPIPV4Address"))
        {
            for(int i=0; i<element.getBytes().length; i++ )
            {
                int current = (0x000000FF & ((int)element.getBytes()[i] ));
                result = result.concat(String.valueOf(  current ));
                if(i!=element.getBytes().length-1)
                {
                    result = result.concat(".");
                }
                
            }
            return result;
        }
        return result;
    }
	
}
