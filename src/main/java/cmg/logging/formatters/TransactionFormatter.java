package cmg.logging.formatters;

import cmg.logging.records.TransactionRecord;
import cmg.runtime.engine.processing.SignatureMetaData;
import cmg.runtime.engine.transaction.MasterTransaction;
import cmg.runtime.engine.transaction.TraceEntry;
import cmg.runtime.engine.transaction.Transaction;
import cmg.runtime.engine.transaction.state.TransactionState;
import cmg.services.Activity;
import cmg.services.mapevent.MapEvent;
import cmg.util.XMLMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Formatter for transaction log files.
 * Log records are in xml format.
 */
public class TransactionFormatter extends Formatter
{

    // Data.
    private SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Receiver text of the closing map event added after the last trace of a transaction.
     */
    public final String EOP = "End of processing";
    private final static String LOGGING_NAMESPACE = "module.Logging.Transaction Formatter";
    /**
     * Tab strings indexed by nesting depth; format uses depths 1 to 5.
     */
    private final static String[] INDENT_LEVEL = {"", // 0 level.
                                                  "\t", // 1 levels.
                                                  "\t\t", // etc. etc.
                                                  "\t\t\t",
                                                  "\t\t\t\t",
                                                  "\t\t\t\t\t",
                                                  "\t\t\t\t\t\t",
                                                  };
    /**
     * Returned by getTail and blanked out again by getHead, so records appended later to an
     * existing file stay inside one root element.
     */
    private final String theTail = "</root>";
    private boolean logMapEvents;


	/**
	 * Map-event parameters are logged unless the system property online.mapeventlog is exactly
	 * "false"; any other value, or no property, keeps them on.
	 */
	public TransactionFormatter()
    {
    	// By default, map events will be logged.
    	String config = System.getProperty("online.mapeventlog");
    	if (config != null && config.equals("false")) logMapEvents = false;
    	else logMapEvents = true;
    }
	
	/**
     * Return the header string for a set of records.
     * Checks if the first file of the handler already starts with
     * an xml declaration (then there is already a header in the file)
     * and removes the tail from it.
     * Otherwise, default header string is returned.
     * (NOTE: Standard impl. with reflection used here)
     *
     * @return Header string
     */
	@SuppressWarnings("deprecation")
	@Override
    public String getHead (Handler h)
    {
		// The XML declaration and opening root tag are returned only when the first handler file
		// does not already begin with "<?xml". An empty head keeps an existing file to a single
		// declaration and root.
		boolean returnHeader = true;
		
		// Extract current files in handler
		if (h instanceof FileHandler)
        {
			java.io.File[] fileList = null;
			
			Class tmpClass;
			try
            {
	            // This resolves to the handler's own class, and getDeclaredFields excludes
	            // inherited fields, so for a subclass of FileHandler the list stays null and the
	            // default head is returned.
	            tmpClass = Class.forName(h.getClass().getName());
	            Field[] fields = tmpClass.getDeclaredFields();
	            
	            for (Field field : fields)
                {
	               	if ("files".equals(field.getName()))
	               	{
	               		// The files field is not public, so access is forced before reading it. A
	               		// failure is logged and leaves the list null.
	               		field.setAccessible(true);
	                	
	               		try
                        {
	                        // Get the file list
	               		    fileList = (File[])field.get(h);
                        }
                        catch (Exception e)
                        {
                        	Logger.getLogger("module").severe(e.getMessage());
                        }
	               	}
                }
            }
            catch (ClassNotFoundException e)
            {
            	Logger.getLogger("module").severe(e.getMessage());
            }
			
			// Inspect the first file only
			if (fileList != null && fileList.length > 0)
            {
	            // Only index 0 of the handler's file list is inspected.
	            java.io.File file = fileList[0];
					try
	                {
		                // The tail is blanked for any readable file, also when no declaration was
		                // found.
		                if (file.canRead())
		                {
		                	// Read first line from file to see if 
		                	// this matches the begining of a header.
		                	// (NOTE: This implemented in a 'hardcoded' way! Sorry.)
			                try
			                {
				                FileReader filereader = new FileReader(file);
				                BufferedReader bufferedReader = new BufferedReader(filereader);
				                
				                // An empty file gives null here, which keeps the default head.
				                String line = bufferedReader.readLine();
				                
				                // After reading first line from the file
				                // we have to check if header exists
				                // by checking the line content
				                if (            line != null &&
				                		        line.startsWith("<?xml")
				                   )
				                {
				                    // We have the a properly formatted header
				                	returnHeader = false;
				                }
				                
				                filereader.close();
			                }
			                catch (IOException e)
			                {
				                Logger.getLogger(LOGGING_NAMESPACE).severe("Error reading the file " + file.getName() + " : " + e.getMessage());
			                }
		                
			                // A get head is called before entering a new
			                // transaction in the log file.
			                // We need to remove the tail before inserting a new 
			                // Entry in the log file!
		                	removeTailFromFile(file, theTail, 60);
		                }
	                }
	                catch (SecurityException e)
                    {
		                Logger.getLogger(LOGGING_NAMESPACE).severe(e.getMessage());
                    } 
		            catch (FileNotFoundException e) 
		            {
		            	Logger.getLogger(LOGGING_NAMESPACE).severe(e.getMessage());
					} 
		            catch (IOException e) 
		            {
		            	Logger.getLogger(LOGGING_NAMESPACE).severe(e.getMessage());
					}
            }
        }
			
        // Determine if the header was found in the file
        // or if we must return default header
        return returnHeader ? ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + "<root>\n") : "";
    }
	
	/**
     * Return the tail string for a set of records.
     * 
     * @return Tail string
     */
    public String getTail (Handler h)
    {
    	return theTail;
    }

    /**
     * Format a log record into a human readable view.
     * (getHead & getTail needs to called separately)
     *
     * @param   record   The log record
     * @return           String in xml format
     */
	public String format (LogRecord record)
    {
		// Records of any other type produce no output.
		if (record instanceof TransactionRecord)
		{
			StringBuffer buffer = new StringBuffer();
			
			// log record
	        buffer.append("<TransactionLog>\n");

	        // Log Date/Time
	        Date timeStamp = new Date(record.getMillis());
	        buffer.append(INDENT_LEVEL[1]).append("<logdate>").append(dateFormat.format(timeStamp)).append("</logdate>\n");
	        
	        // transaction
	        MasterTransaction masterTransaction = ((TransactionRecord)record).getMasterTransaction();
	        
	        // The request, its initiator and the handler must not be null; only the leaf values
	        // are passed through preventNullPointer.
	        SignatureMetaData signatureMetaData = masterTransaction.getRequest().getSignatureMetaData();
	        buffer.append(INDENT_LEVEL[1]).append("<transaction_id>").append(preventNullPointer(masterTransaction.getId())).append("</transaction_id>\n");
	        buffer.append(INDENT_LEVEL[1]).append("<configuration>").append(escapeText(preventNullPointer(masterTransaction.getHandler().getId()))).append("</configuration>\n");
	        buffer.append(INDENT_LEVEL[1]).append("<initiator>").append(escapeText(preventNullPointer(masterTransaction.getRequest().getInitiator().getIdentifier()))).append("</initiator>\n");
	        buffer.append(INDENT_LEVEL[1]).append("<request>").append(preventNullPointer(signatureMetaData.getCounterName())).append("</request>\n");
	        buffer.append(INDENT_LEVEL[1]).append("<sessionid>").append(preventNullPointer(masterTransaction.getRequest().getRequestSessionID())).append("</sessionid>\n");
	        buffer.append(INDENT_LEVEL[1]).append("<description>").append(escapeText(preventNullPointer(masterTransaction.getDescriptionText()))).append("</description>\n");
	        buffer.append(INDENT_LEVEL[1]).append("<state>").append(preventNullPointer(masterTransaction.getState())).append("</state>\n");

	        List<Transaction> transactions = masterTransaction.getTransactions();
	         
	        long startTime = masterTransaction.getStartTime();
	        
	        buffer.append(INDENT_LEVEL[1]).append("<starttime>").append(dateFormat.format(new Date(startTime))).append("</starttime>\n");
	        // The end time is the record's own time stamp, not a value held by the transaction.
	        buffer.append(INDENT_LEVEL[1]).append("<endtime>").append(dateFormat.format(new Date(record.getMillis()))).append("</endtime>\n");

	        // transactions
	        for (Transaction transaction : transactions)
	        {
		        buffer.append(INDENT_LEVEL[1]).append("<transaction>\n");

	            buffer.append(INDENT_LEVEL[2]).append("<seqno>").append(preventNullPointer(transaction.getSeqNo())).append("</seqno>\n");
		        buffer.append(INDENT_LEVEL[2]).append("<stateprev>").append(preventNullPointer(transaction.getLastState())).append("</stateprev>\n");
		        buffer.append(INDENT_LEVEL[2]).append("<statedeltatime>").append(preventNullPointer(transaction.getStateDeltaTime())).append("</statedeltatime>\n");
		        buffer.append(INDENT_LEVEL[2]).append("<state>").append(preventNullPointer(transaction.getState())).append("</state>\n");
		        buffer.append(INDENT_LEVEL[2]).append("<totaltime>").append(preventNullPointer(transaction.getTotalTime())).append("</totaltime>\n");
		        buffer.append(INDENT_LEVEL[2]).append("<description>").append(escapeText(preventNullPointer(transaction.getDescriptionText()))).append("</description>\n");
		        
		        List<TraceEntry> traces = transaction.getTrace();

		        // A transaction without traces gets no mapevent elements, not even the
		        // end-of-processing marker.
		        if (traces.size() > 0) 
		        {
			            
			        // A RemoteException from the system lookups ends the trace output for this
			        // transaction; it is discarded, the mapevent element it broke off is taken out
			        // again and the transaction element is still closed.
			        int written = buffer.length();
			        try 
				    {
				        // Sender for the first processing event and for traces without an event:
				        // the system of the first trace's owner.
				        String originator = traces.get(0).getOwner().getSystem().getName();
				        
						MapEvent event;
						// Holds the owner of the last trace that had one, so each sender is the
						// previous hop. Example: owners A, B, C give originator→A, A→B, B→C, where
						// the originator is A's system.
						Activity currentActivity = null;
						Activity nextActivity = null;
						
						for (TraceEntry trace : traces)
                        {
						    buffer.append(INDENT_LEVEL[2]).append("<mapevent>\n");
						    buffer.append(INDENT_LEVEL[3]).append("<timestamp>").append(dateFormat.format(new Date(trace.getTimestamp()))).append("</timestamp>\n");
						    event = trace.getEvent();
						    nextActivity = trace.getOwner();
						    
						    // Events in any other state are written with only their time stamp; a
						    // missing event gets the originator as sender and "None" as receiver.
						    if (event != null && trace.getState() == TransactionState.processing)
						    {
						    	// The event object itself is changed; sender and owner stay set on
						    	// it after formatting.
						    	if (currentActivity != null) event.setSender(currentActivity.getSystem().getName());
								else event.setSender(originator);

								if (nextActivity != null) event.setOwner(nextActivity.getSystem().getName());
								else event.setOwner("Unknown");
						        
						        buffer.append(INDENT_LEVEL[3]).append("<sender>").append(escapeText(preventNullPointer(event.getSender()))).append("</sender>\n");
						        buffer.append(INDENT_LEVEL[3]).append("<receiver>").append(escapeText(preventNullPointer(event.getOwner()))).append("</receiver>\n");

						        // Parameters
						        Map<String, Object> parameters = event.getParameterContainer();
								// The map is written only when there are parameters and map-event
								// logging is on; keys follow the map's iteration order.
								Set<String> set = parameters.keySet();
								
								// map of key/value pairs
								if (set.size() > 0 && this.logMapEvents)
								{
						    		buffer.append(INDENT_LEVEL[3]).append("<map>\n");
						    	
							    	Iterator<String> iter = set.iterator();
							    	while (iter.hasNext())
							    	{
							    		String keyName = iter.next();
									   			
							    		buffer.append(INDENT_LEVEL[4]).append("<key>\n");
									
							    		buffer.append(INDENT_LEVEL[5]).append("<name>").append(keyName).append("</name>\n");
							    		buffer.append(INDENT_LEVEL[5]).append("<value>");
    	
							    		Object valueObject = parameters.get(keyName);
							    		// A null value gives empty value and datatype elements.
							    		if (valueObject != null)
							    		{
							    			// Date is a special case that we might come across, convert to string
							    			if (valueObject instanceof java.util.Date)
							    				XMLMethods.escape(buffer, dateFormat.format(valueObject));
							    			else
							    				XMLMethods.escape(buffer, valueObject.toString());
							    		}
    	
							    		buffer.append("</value>\n");
							    	
							    		// Added datatype to have something
							    		// to help us parsing the parameters.
										buffer.append(INDENT_LEVEL[5]).append("<datatype>");
										// Class name of the value of this parameter
										if (parameters.containsKey(keyName))
										{
											// The datatype is the runtime class name of the value,
											// for example java.lang.Integer.
											Object datatypeObject = parameters.get(keyName);
											if (datatypeObject != null) buffer.append(parameters.get(keyName).getClass().getName());
										}
										buffer.append("</datatype>\n");
						    		
							    		buffer.append(INDENT_LEVEL[4]).append("</key>\n");
							    	}

						    		buffer.append(INDENT_LEVEL[3]).append("</map>\n");
								}
						    }
						    else if (event == null)
						    {
						        buffer.append(INDENT_LEVEL[3]).append("<sender>").append(escapeText(preventNullPointer(originator))).append("</sender>\n");
						        buffer.append(INDENT_LEVEL[3]).append("<receiver>").append("None").append("</receiver>\n");
						    }

						    // Remember initiator of this message
						    if (nextActivity != null) currentActivity = nextActivity;
						    
						    buffer.append(INDENT_LEVEL[2]).append("</mapevent>\n");
						    written = buffer.length();
                        }
						
						// add an event marking end of processing
						TraceEntry trace = traces.get(traces.size()-1);
						// The end marker is added only when the last trace carries an event; its
						// sender is the system of the last trace's owner.
						event = trace.getEvent();
						if (event != null) {
						    buffer.append(INDENT_LEVEL[2]).append("<mapevent>\n");
						    buffer.append(INDENT_LEVEL[3]).append("<sender>").append(escapeText(preventNullPointer(nextActivity.getSystem().getName()))).append("</sender>\n");
					        buffer.append(INDENT_LEVEL[3]).append("<receiver>").append(EOP).append("</receiver>\n");
						    buffer.append(INDENT_LEVEL[2]).append("</mapevent>\n");
						}
						
	                } 
				    catch (RemoteException e) 
				    {
		                // This should never happen
		                buffer.setLength(written);
				    }
		        }
		        
		        buffer.append(INDENT_LEVEL[1]).append("</transaction>\n");
	        }

	        buffer.append("</TransactionLog>\n");
	        
	        return buffer.toString();
		}
		
		return "";
    }

    /**
     * Private method used to prevent NP in toolkit.
     *
     * @param   obj    The object to check
     * @return         the object, or "NULL" if it is null
     */
	private Object preventNullPointer (Object obj)
	{
        // A missing value is written as the text NULL.
        if (null != obj)
            return obj; 
		return "NULL";
	}

	/**
	 * Names and descriptions may hold characters such as &amp; or &lt;, which are written as
	 * entities so the log stays well-formed XML.
	 */
	private String escapeText (Object obj)
	{
		StringBuffer text = new StringBuffer();
		XMLMethods.escape(text, obj.toString());
		return text.toString();
	}

    /**
     * Overwrites the given string with spaces wherever it is found in the
     * trailing chunks of the file, each chunk starting at the break char.
     *
     * @param file - the file to remove the trailer string data from.
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void removeTailFromFile(File file, String strToRemove, int breakChar) throws FileNotFoundException, IOException
    {
        boolean keepLooking = true;
        // Opened read-write because matches are overwritten in place; the file length never
        // changes, the tail becomes spaces instead of being cut off.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        
        // Go to the end of the file
        long currentPointer = file.length();
        
        do
        {
            // Each pass collects one chunk, reading bytes backwards up to and including the next
            // break char, or up to the start of the file.
            boolean keepLookingForChar = true;
            StringBuffer stringBuffer = new StringBuffer();
            do
            {
                // Note, we read from end so take last
                // found break char as start of a chunk
                currentPointer--;

                if (-1 < currentPointer)
                {
                    raf.seek(currentPointer);

                    int theChar = raf.read();
                    // Each byte is appended as one char, so matching relies on the searched string
                    // having only single-byte characters.
                    stringBuffer.append((char)theChar);
                    if (breakChar == theChar)
                    {
                        keepLookingForChar = false;
                    }
                }
                else
                {
                    keepLookingForChar = false;
                }
            }
            while (keepLookingForChar);

            // Reversed because the bytes were gathered back to front; the break char, when found,
            // is now at index 0.
            String fileTail = stringBuffer.reverse().toString();

            int index = fileTail.indexOf(strToRemove);
            if (-1 != index)
            {
                // After reading the break char at offset p the pointer is p+1, so this seeks to
                // p+index. Example: chunk at offset 100, match at index 2: a seven-char string is
                // overwritten at offsets 102 to 108.
                raf.seek((raf.getFilePointer()-1)+index);

                for (int i=0; i<strToRemove.length(); i++)
                {
                    raf.write(' ');
                }
            }
            else
            {
                // Scanning stops at the first chunk, going backwards, without the string, so only
                // trailing consecutive occurrences are blanked. Passing the file start yields an
                // empty chunk, which also ends the loop.
                keepLooking = false;
            }
        }
        while (keepLooking);

        raf.close();
    }
}
