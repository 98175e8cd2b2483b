/*
 * Pairs a QMPAttribute with the raw bytes of one value and decodes those bytes according to the
 * attribute's declared type. Each typed getter first checks that the attribute's type matches and
 * otherwise throws IllegalTypeFormatException, so callers must pick the getter that fits the
 * attribute. Numbers are read big-endian, with the first byte most significant. The signed getters
 * treat the top bit of the first byte as the sign and rebuild negatives from two's complement.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.IllegalTypeFormatException;

import ericsson.services.mms.gtp.quota.QMPConstants;

public class QMPElement {
	private byte[] value;
	private QMPAttribute attribute;

	/**
	 * Stores the array reference as given, so later changes to that array show through getBytes
	 * and the decoders.
	 */
	public QMPElement(QMPAttribute name, byte[] value) {
		this.attribute = name;
		this.value = value;
	}

	/**
	 * Get the Value depending on the type of the parameter name
	 */

	public long getLongValue() throws IllegalTypeFormatException {
		if (!(this.attribute.getType() == QMPConstants.Type.Long))
			throw new IllegalTypeFormatException("Parameter Name "
					+ attribute.getName() + " Unexpected Associated Type "
					+ attribute.getType().toString());
		else {
			long total = 0;

			// Index k walks forward through the bytes while i counts down the power of 256. For
			// bytes 01 02 the total is 1*256 + 2 = 258.
			for (int i = (value.length - 1), k = 0; i >= 0; i--, k++)
				total = total
						+ (long) (0xFF & (int) value[k]) * (long) Math.pow(
								256, i);
			return total;

		}

	}

	public int getIntValue() throws IllegalTypeFormatException {
		if (!(this.attribute.getType() == QMPConstants.Type.Int)) {
			throw new IllegalTypeFormatException("Parameter Name "
					+ attribute.getName() + " Unexpected Associated Type "
					+ attribute.getType().toString());
		} else {
			int total = 0;

			for (int i = (value.length - 1), k = 0; i >= 0; i--, k++)
				total = total + (0xFF & (int) value[k]) * (int) Math.pow(256, i);
			return total;
		}
	}

	/**
	 * Decodes the bytes with the platform default charset, since no charset is passed.
	 */
	public String getStringValue() throws IllegalTypeFormatException {
		if (!(this.attribute.getType() == QMPConstants.Type.String)) {
			throw new IllegalTypeFormatException("Parameter Name "
					+ attribute.getName() + " Unexpected Associated Type "
					+ attribute.getType().toString());
		} else
			return new String(value);

	}

	public QMPConstants.Type getElementType() {
		return this.attribute.getType();
	}

	public QMPAttribute getAttribute() {
		return this.attribute;
	}

	/**
	 * Returns the internal array itself, as setValue stores it.
	 */
	public byte[] getBytes() {
		return this.value;
		
	}
	
	
	public void setValue(byte[] value) 
	{
		this.value = value;
	}
	
		
	public int getSize()
	{
		return this.value.length;
	}
	
	public long getSignedLongValue() throws IllegalTypeFormatException
	{
		if ((this.attribute.getType() != QMPConstants.Type.SignedLong))
			throw new IllegalTypeFormatException("Parameter Name "
																+ attribute.getName() + " Unexpected Associated Type "
																+ attribute.getType().toString());
		else
	    {
			// A clear top bit means a non-negative value, decoded exactly like getLongValue.
			// value[0] is read first, so at least one byte is expected.
			if((value[0] & 0x80) == 0) {
			    long total = 0;
				for (int i = (value.length - 1), k = 0; i >= 0; i--, k++)
																	total = total + (long) (0xFF & (int) value[k]) * (long) Math.pow(256, i);
			
			return total;	
			}
            else {
                            // negative: two's complement (invert and add one, carrying past FF bytes) to get the magnitude
                            byte[] temp = new byte[this.value.length];
                            
                            for (int i = this.value.length - 1; i >= 0; i--)
                                    temp[i] = (byte) (this.value[i] ^ 0xFF);
                            
                            // Adds one to the inverted bytes from the last byte backward: each FF
                            // becomes 00 and carries on, and the first other byte is incremented
                            // before the loop stops. For FF 00, inversion gives 00 FF, the carry
                            // turns it into 01 00, the magnitude is 256 and the result is -256.
                            for (int i = this.value.length - 1; i >= 0; i--)
                                    if ((temp[i] & 0xFF) != 0xFF) {
                                            temp[i] += 1;        
                                            break;
                                    } else temp[i] = 0;
                            
                            long total = 0;
        			for (int i = (temp.length - 1), k = 0; i >= 0; i--, k++)
        				            	total = total + (long) (0xFF & (int) temp[k]) * (long) Math.pow(256, i);
        			
        			// For FF FE, the inverted bytes 00 01 plus one give 00 02, so the result is
        			// -2.
        			return -1*total;	
                            
            }
	    }
	}
	
	public int getSignedIntValue() throws IllegalTypeFormatException
	{
		if (!(this.attribute.getType() ==  QMPConstants.Type.SignedInt))
			throw new IllegalTypeFormatException("Parameter Name "
																+ attribute.getName() + " Unexpected Associated Type "
																+ attribute.getType().toString());
		else
		{	
			// Same sign test and two's complement steps as getSignedLongValue, but each partial
			// sum is computed in long and narrowed back to int.
			if((value[0] & 0x80) == 0) {
			int total = 0;
			for (int i = (value.length - 1), k = 0; i >= 0; i--, k++)
																	total = (int) ( total + (long) (0xFF & (int) value[k]) * (long) Math.pow(256, i));
			
			return total;	
			}
			else {
				            // negative: two's complement (invert and add one, carrying past FF bytes) to get the magnitude
				            byte[] temp = new byte[this.value.length];
                            
                            for (int i = this.value.length - 1; i >= 0; i--)
                                    temp[i] = (byte) (this.value[i] ^ 0xFF);
                            
                            for (int i = this.value.length - 1; i >= 0; i--)
                                    if ((temp[i] & 0xFF) != 0xFF) {
                                            temp[i] += 1;        
                                            break;
                                    } else temp[i] = 0;
                            
                            int total = 0;
        			for (int i = (temp.length - 1), k = 0; i >= 0; i--, k++)
        				            	total = (int) ( total + (long) (0xFF & (int) temp[k]) * (long) Math.pow(256, i));
        			
        			return -1*total;	
                            
           }
	}
}
}
