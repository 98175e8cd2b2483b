/*
 * Encodes, decodes and checks a variable-length list laid out as a count followed by that many
 * (length, ID) pairs. Its three children, fetched from QMPElementRepository by name, describe the
 * count, the per-entry length field and the ID. childConstruct reads the count and the numbered
 * length and ID keys from a MapEvent, then emits the count bytes followed by each pair. validate
 * and parseElement walk the same layout, reading each ID with the width given by the length field
 * before it. Entries are not fixed slices as in the base class, so offsets advance one entry at a
 * time.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.protocols.gtp.GTPUtil;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.services.mapevent.MapEvent;
import cmg.services.mapevent.MapEventFactory;

import ericsson.services.mms.gtp.quota.QMPElementRepository;
import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class QMPServiceList extends QMPGroupedBaseAttribute {
	
	@Override
	protected byte[] childConstruct(MapEvent event) throws QMPValidationException, IllegalTypeFormatException {
		byte[] response = new byte[0];
		// The count is read under ServiceList_ plus the count child's name. A missing key gives
		// null and a validation error, while a non-numeric value makes parseInt throw
		// NumberFormatException.
		String serviceListCount = (String) event.getParameter(this.getName() + "_"
				+ this.childAttributes.get(0).getName());
		
		if (serviceListCount == null)
			throw new QMPValidationException("Node " + this.childAttributes.get(0).getName() + " in "
					+ this.getName() + " not found in the Map Event.");

		int serviceCount = Integer.parseInt(serviceListCount);
		
		// Entries are numbered from 1, so a count of 2 reads keys ending in _1 and _2. A count of
		// 0 or less adds no pairs.
		for (int i=1; i<=serviceCount;i++) {
			String length_name = this.getName() + "_" + this.childAttributes.get(1).getName() + "_" + i ;
			String id_name = this.getName() + "_" + this.childAttributes.get(2).getName() + "_"+ i ;

			if (!event.containsKey(length_name) || !event.containsKey(id_name)) {
				throw new QMPValidationException("Node " + this.childAttributes.get(1).getName() + " or " + this.childAttributes.get(2).getName() + " in "
						+ this.getName() + " not found in the Map Event.");
			}
			
			String currentResponseLength = (String) event.getParameter(length_name);
			byte[] currentLengthArray = GTPUtil.constructResponseBytes(this.childAttributes.get(1), currentResponseLength);
			// two-byte length of the service ID
			int traverseLength = 256 * (currentLengthArray[0] & 0xFF) + (currentLengthArray[1] & 0xFF);
			String currentResponseID = (String) event.getParameter(id_name);
			
			// Only the first traverseLength characters of the ID are sent; e.g. length bytes 0x00
			// 0x05 take five characters. substring throws if the ID is shorter.
			byte[] currentIDArray = currentResponseID.substring(0, traverseLength).getBytes();
			
			ByteBuffer responseArray = ByteBuffer.allocate(response.length + currentLengthArray.length + currentIDArray.length);
			responseArray.put(response);
			responseArray.put(currentLengthArray);
			responseArray.put(currentIDArray);
			response = responseArray.array();
		}
		
		// The count is encoded last but placed first, ahead of all pairs.
		byte[] serviceListCountBytes = GTPUtil.constructResponseBytes(this.childAttributes.get(0), serviceListCount);
		ByteBuffer responseArr = ByteBuffer.allocate(serviceListCountBytes.length + response.length);
		responseArr.put(serviceListCountBytes);
		responseArr.put(response);
		return responseArr.array();
		
	}
	
	public QMPServiceList() {
		super("ServiceList", QMPConstants.QMPServiceList_Code, QMPConstants.QMPServiceList_Length);
		// Replaces the null child list left by the base constructor. The order count, length, ID
		// is relied on through indexes 0, 1 and 2 throughout this class.
		this.childAttributes = new ArrayList<QMPAttribute>();
		this.childAttributes.add(QMPElementRepository.getAttribute("ServiceListIDCount"));
		this.childAttributes.add(QMPElementRepository.getAttribute("ServiceListLength"));
		this.childAttributes.add(QMPElementRepository.getAttribute("ServiceID"));
	}
	@Override
	public void validate(QMPElement element) throws QMPValidationException {
		
		// i names the child being read when the catch builds its message. It stays 0 while the
		// count is read.
		int i = 0;
		try 
		{
			int startpos = 0;
			QMPElement tempElement = null;
			
			//Validating ServiceListIDCount
			byte[] tempsize = new byte[childAttributes.get(0).getMaxLength()];
			GTPUtil.moveBytestoArray(element.getBytes(), tempsize, startpos, 0, tempsize.length);	
			tempElement = new QMPElement(this.childAttributes.get(0), tempsize);
			childAttributes.get(i).validate(tempElement);
			
			// The count's integer value sets how many length and ID pairs are expected to follow.
			int size = tempElement.getIntValue();
			startpos = startpos + tempsize.length;
			
			for (int entry = 0; entry < size; entry++) 
			{
				// i names the child being read, for the message below.
				i = 1;
				// Makes sure a full length field remains, so a truncated message fails with a
				// length message before the copy.
				checkRemaining(element.getBytes(), startpos, childAttributes.get(1).getMaxLength());
				tempsize = new byte[childAttributes.get(1).getMaxLength()];
				GTPUtil.moveBytestoArray(element.getBytes(), tempsize, startpos, 0, tempsize.length);
				tempElement = new QMPElement(this.childAttributes.get(1), tempsize);
				childAttributes.get(1).validate(tempElement);
				startpos = startpos + tempsize.length;
				
				//Checking with length tag value
				i = 2;
				// The ID width comes from the length element just validated. For example, a length
				// of 5 at offset 3 needs bytes 3 to 7 to exist.
				checkRemaining(element.getBytes(), startpos, tempElement.getIntValue());
				tempsize = new byte[tempElement.getIntValue()];
				GTPUtil.moveBytestoArray(element.getBytes(), tempsize, startpos, 0, tempsize.length);
				tempElement = new QMPElement(this.childAttributes.get(2), tempsize);
				childAttributes.get(2).validate(tempElement);
				startpos = startpos + tempsize.length;
			}
		}
		catch(Exception ex) 
		{
			throw new QMPValidationException("Exception Occurred while Validating "
					+ childAttributes.get(i).getName() + "Message Description" + ex.getMessage());
		}
	}
	/**
	 * Fails when the length or start is negative, or when start plus length would pass the array
	 * end. The check is written as a subtraction, which cannot overflow for a non-negative length.
	 * For example, with 10 bytes, start 8 and length 3, 8 > 7, so it throws.
	 */
	private static void checkRemaining(byte[] data, int startpos, int length) throws QMPValidationException {
		if (length < 0 || startpos < 0 || startpos > data.length - length)
			throw new QMPValidationException("Element length " + length + " exceeds remaining message bytes");
	}

	@Override
	public MapEvent parseElement(QMPElement element) throws QMPValidationException {
		
		
		int i = 0;
		try 
		{
			int startpos = 0;
			MapEvent map = MapEventFactory.createMapEvent(); 
			QMPElement tempElement = null;
			
			//Validating ServiceListIDCount
			byte[] tempsize = new byte[childAttributes.get(0).getMaxLength()];
			GTPUtil.moveBytestoArray(element.getBytes(), tempsize, startpos, 0, tempsize.length);	
			tempElement = new QMPElement(this.childAttributes.get(0), tempsize);
			childAttributes.get(i).validate(tempElement);
			int size = tempElement.getIntValue();
			// The count key is the bare child name, without the ServiceList_ prefix that
			// childConstruct reads.
			map.addParameter(this.childAttributes.get(0).getName(), String.valueOf(size));
			
			startpos = startpos + tempsize.length;
			
			for (int entry = 0; entry < size; entry++) 
			{
				// i names the child being read, for the message below.
				i = 1;
				checkRemaining(element.getBytes(), startpos, childAttributes.get(1).getMaxLength());
				tempsize = new byte[childAttributes.get(1).getMaxLength()];
				GTPUtil.moveBytestoArray(element.getBytes(), tempsize, startpos, 0, tempsize.length);
				tempElement = new QMPElement(this.childAttributes.get(1), tempsize);
				// The value is recorded before validation. Keys end in the 1-based entry index, as
				// the keys childConstruct reads do, but carry no list-name prefix.
				map.addParameter(this.childAttributes.get(1).getName() + "_" + (entry + 1), String.valueOf(tempElement.getIntValue())); 
				childAttributes.get(1).validate(tempElement);
				startpos = startpos + tempsize.length;
				
				//Checking with length tag value
				i = 2;
				checkRemaining(element.getBytes(), startpos, tempElement.getIntValue());
				tempsize = new byte[tempElement.getIntValue()];
				GTPUtil.moveBytestoArray(element.getBytes(), tempsize, startpos, 0, tempsize.length);
				tempElement = new QMPElement(this.childAttributes.get(2), tempsize);
				// As with the length, the ID value is put in the map before its validation runs.
				map.addParameter(this.childAttributes.get(2).getName() + "_" + (entry + 1), String.valueOf(tempElement.getStringValue())); 
				childAttributes.get(2).validate(tempElement);
				startpos = startpos + tempsize.length;  
			}
			// Returns once every declared entry has been read. Bytes after the last pair are not
			// examined.
			return map;
		}
		catch(Exception ex) 
		{
			throw new QMPValidationException("Exception Occurred while Validating "
					+ childAttributes.get(i).getName() + "Message Description" + ex.getMessage());
		}
	}

}
