package cmg.services.mapevent.ontop;

import cmg.services.mapevent.MapEventImpl;

import java.util.logging.Logger;

/**
 * Event result for balance lookups via ontop.
 * 
 */
public class ChargingResponseEventImpl extends MapEventImpl implements ChargingResponseEvent {
	private static final long serialVersionUID = -8156392882242128567L;
	private static final String KEY_RESULT_CODE = "result";
	private static final String KEY_RESULT_DESCRIPTION = "resultDescription";
	private static final String KEY_ACTION = "action";
	/**
	 * Kept as a field, not a map entry, so it is not reachable through get or keySet and changes
	 * only through setRequestId.
	 */
	protected long requestId;
	/**
	 * Kept outside the map and not transient, so a set exception travels with the event when
	 * serialized.
	 */
	private Exception exception;

	/**
	 * Constructor for event.
	 * 
	 * @param myLogger Handle to the logger.
	 */
	public ChargingResponseEventImpl(Logger myLogger) {
		super(myLogger);
	}

	public void setResultCode(int resultCode) {
		// Stored as Integer; getResultCode parses its string form back.
		put(KEY_RESULT_CODE, new Integer(resultCode));
	}

	public void setResultDescription(String resultDescription) {
		put(KEY_RESULT_DESCRIPTION, resultDescription);
	}

	public void setAction(String action) {
		put(KEY_ACTION, action);
	}

	public String getAction() {
		return String.valueOf(get(KEY_ACTION));
	}

	public int getResultCode() {
		// Throws NumberFormatException if no result code was set, since the missing value becomes
		// the string "null".
		return Integer.parseInt(String.valueOf(get(KEY_RESULT_CODE)));
	}

	public String getResultDescription() {
		return String.valueOf(get(KEY_RESULT_DESCRIPTION));
	}

	/**
	 * Set exception hint.
	 * An application that detected an exception causing the result can set a hint to be relayed to the caller.
	 * 
	 * @param exception The exception that has been relayed.
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * Return exception hint.
	 * If an exception arises in the workflow processing, the attached exception may give further information.
	 * 
	 * @return The exception contained.
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Retrieve the request identification.
	 * The request Identification connects requests to responses. It is optional to the user.
	 * 
	 * @return The request identification uniquely identifying the event (implementation specific).
	 */
	public long getRequestId() {
		return this.requestId;
	}

	/**
	 * Set the request identification.
	 * The request Identification connects requests to responses. It is optional to the user.
	 */
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}
}
