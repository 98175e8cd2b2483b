package cmg.services.mapevent.ontop;

/**
 * Charging response: a map event with typed accessors over fixed keys.
 * 
 * @see ChargingResponseEventImpl
 */
public interface ChargingResponseEvent extends CommonConstants {

	void setResultCode(int resultCode);

	int getResultCode();

	void setResultDescription(String resultDescription);

	String getResultDescription();

	/**
	 * @param action
	 *          one of the ACTION_ constants
	 */
	void setAction(String action);

	String getAction();

	void setException(Exception exception);

	Exception getException();

	long getRequestId();

	/**
	 * @param requestId
	 *          the id of the request this response answers
	 */
	void setRequestId(long requestId);
}
