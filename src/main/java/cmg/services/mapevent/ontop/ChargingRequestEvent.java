package cmg.services.mapevent.ontop;

/**
 * Charging request: a map event with typed accessors over fixed keys.
 * 
 * @see ChargingRequestEventImpl
 */
public interface ChargingRequestEvent extends CommonConstants {

	void setSubscriberId(String subscriberId);

	String getSubscriberId();

	void setTransactionId(String transactionId);

	String getTransactionId();

	void setCurrency(String currency);

	String getCurrency();

	void setSubscriberLocation(String location);

	String getSubscriberLocation();

	void setUnits(String units);

	String getUnits();

	/**
	 * @param action
	 *          one of the ACTION_ constants
	 */
	void setAction(String action);

	String getAction();

	long getRequestId();

	/**
	 * Gives the request the next request id.
	 * 
	 * @return the id
	 */
	long setRequestId();
}
