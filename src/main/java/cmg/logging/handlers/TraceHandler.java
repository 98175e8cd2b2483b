package cmg.logging.handlers;

import cmg.logging.records.TransactionRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Keeps the latest formatted transaction records of each configuration in memory, where the
 * trace engine reads them. Other records are ignored.
 */
public class TraceHandler extends Handler {

	/** The most records kept per configuration; older ones are dropped. */
	private static final int MAX_RECORDS = 100;

	private static final Map<String, LinkedList<String>> traces = new HashMap<String, LinkedList<String>>();

	@Override
	public void publish(LogRecord record) {
		if (!(record instanceof TransactionRecord) || !isLoggable(record)) {
			return;
		}
		TransactionRecord transactionRecord = (TransactionRecord) record;
		if (transactionRecord.getMasterTransaction() == null) {
			return;
		}
		String configuration = transactionRecord.getMasterTransaction().getHandler().getId();
		Formatter formatter = getFormatter();
		String text;
		try {
			text = formatter.format(record);
		} catch (RuntimeException e) {
			reportError("Could not format trace record", e, ErrorManager.FORMAT_FAILURE);
			return;
		}
		synchronized (traces) {
			LinkedList<String> list = traces.get(configuration);
			if (list == null) {
				list = new LinkedList<String>();
				traces.put(configuration, list);
			}
			list.add(text);
			while (list.size() > MAX_RECORDS) {
				list.removeFirst();
			}
		}
	}

	@Override
	public void flush() {
		// Nothing is buffered
	}

	@Override
	public void close() {
		// The kept records stay readable
	}

	/**
	 * @param configuration
	 *          the configuration name
	 * @return the kept formatted records of the configuration, oldest first
	 */
	public static List<String> getTraces(String configuration) {
		synchronized (traces) {
			List<String> list = traces.get(configuration);
			return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
		}
	}
}
