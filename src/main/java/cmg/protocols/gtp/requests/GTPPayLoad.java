package cmg.protocols.gtp.requests;

/**
 * The protocol message carried in a GTP' Data Record Transfer, as a GTPPayLoadHandler builds it.
 */
public interface GTPPayLoad {

	/**
	 * @return the bytes of the received (or built) message
	 */
	byte[] getInputPacket();

	/**
	 * @return the bytes of the encoded reply, or null if the message has none
	 */
	byte[] getOutputPacket();
}
