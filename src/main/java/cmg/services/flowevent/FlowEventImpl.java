package cmg.services.flowevent;

/**
 * Default implementation of the common properties of a flow event: owner, sender and raw data.
 */
public class FlowEventImpl implements FlowEvent {

	private static final long serialVersionUID = -1083306372914526214L;

	private String owner;

	private String sender;

	private byte[] data;

	public void setOwner(String value) {
		owner = value;
	}

	public String getOwner() {
		return owner;
	}

	public void setSender(String value) {
		sender = value;
	}

	public String getSender() {
		return sender;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setData(byte[] bits) {
		data = bits;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Shallow copy: the clone shares the data array.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// cannot happen, the class is Cloneable through FlowEvent
			throw new InternalError(e);
		}
	}
}
