package cmg.logging.records;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A record that carries nothing, used as a marker (BufferHandler queues one to stop its thread).
 */
public class NullLogRecord extends LogRecord {

	private static final long serialVersionUID = 1L;

	public NullLogRecord() {
		super(Level.OFF, null);
	}
}
