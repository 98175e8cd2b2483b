/*
 * Turns each log record into a plain-text block: a dashed separator, then a line with time to the
 * millisecond, level and logger name, then the source class and method when known, then the
 * message after " - ". One buffer is reused for every record.
 */
package cmg.logging.formatters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class BusinessLogFormatter extends Formatter
{
	
	StringBuffer buff = new StringBuffer();
    SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public String format(LogRecord record) 
	{
		Date timeStamp = new Date(record.getMillis());
		
		// Emptying the shared buffer first keeps the previous record's text out of this one.
		buff.delete(0,buff.length());
		buff.append("------------------------------------------\n");
		buff.append("Time: ");
		buff.append(dateFormat.format(timeStamp));
		buff.append(", Level: ");
		buff.append(record.getLevel());
		buff.append(", Logger: ");
		buff.append(record.getLoggerName());
		buff.append('\n');
	    // With no source class, that whole line is left out.
	    if (record.getSourceClassName() != null) 
	    	buff.append(record.getSourceClassName() + " " + record.getSourceMethodName() + '\n');
	    buff.append(" - ");
	    buff.append(formatMessage(record));
	    buff.append('\n');

	    return buff.toString();
	}
	
	
}
