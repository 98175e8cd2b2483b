package cmg.services.mapevent.ontop;

import cmg.services.mapevent.MapEventImpl;

import java.util.logging.Logger;

/**
 * Charging request event.
 * 
 */
public class ChargingRequestEventImpl extends MapEventImpl implements ChargingRequestEvent {
	private static final long serialVersionUID = -5507948385887576510L;
	private static final String KEY_TRANSACTION_ID = "transactionId";
	private static final String KEY_SUBSCRIBER_ID = "subscriberId";
	private static final String KEY_UNITS = "units";
	private static final String KEY_CURRENCY = "currency";
	private static final String KEY_SUBSCRIBER_LOCATION = "subscriberLocation";
	private static final String KEY_ACTION = "action";
	/**
	 * Shared by all instances and guarded by lock; being static, numbering restarts at 0 whenever
	 * the class is loaded anew.
	 */
	private static long requestIdCounter;
	private static Object lock = new Object();
	protected long requestId;

	/**
	 * Constructor for the request event.
	 * 
	 * @param myLogger Handle to the logger.
	 */
	public ChargingRequestEventImpl(Logger myLogger) {
		super(myLogger);
	}

	public void setSubscriberId(String subscriberId) {
		put(KEY_SUBSCRIBER_ID, subscriberId);
	}

	public void setTransactionId(String transactionId) {
		put(KEY_TRANSACTION_ID, transactionId);
	}

	public void setCurrency(String currency) {
		put(KEY_CURRENCY, currency);
	}

	public void setSubscriberLocation(String location) {
		put(KEY_SUBSCRIBER_LOCATION, location);
	}

	/**
	 * Set units.
	 * 
	 * All units are set to string representations specifying decimal digits and optional decimal fraction separator.
	 * 
	 * @param units The amount of units as String.
	 */
	public void setUnits(String units) {
		put(KEY_UNITS, units);
	}

	public String getCurrency() {
		// A missing key or null value comes back as the string "null", never as null; the same
		// holds for every getter here.
		return String.valueOf(get(KEY_CURRENCY));
	}

	public String getSubscriberId() {
		return String.valueOf(get(KEY_SUBSCRIBER_ID));
	}

	public String getSubscriberLocation() {
		return String.valueOf(get(KEY_SUBSCRIBER_LOCATION));
	}

	public String getTransactionId() {
		return String.valueOf(get(KEY_TRANSACTION_ID));
	}

	/**
	 * Get units.
	 * 
	 * All units are set to string representations specifying decimal digits and optional decimal fraction separator.
	 * 
	 * @return The units as String.
	 */
	public String getUnits() {
		return String.valueOf(get(KEY_UNITS));
	}

	public void setAction(String action) {
		put(KEY_ACTION, action);
	}

	public String getAction() {
		return String.valueOf(get(KEY_ACTION));
	}

	/**
	 * Retrieve the request identification.
	 * The request Identification connects requests to responses. It is optional to the user.
	 * 
	 * @return The request identification uniquely identifying the event (implementation specific).
	 */
	public long getRequestId() {
		return requestId;
	}

	/**
	 * Set the request identification.
	 * The request Identification connects requests to responses. It is optional to the user.
	 */
	public long setRequestId() {
		// Post-increment: the first call yields 0, the next 1. Until this is called requestId is
		// also 0, so an unset id looks the same as the first one.
		synchronized(lock) {
			this.requestId = requestIdCounter++;
		}
		return requestId;
	}
}
