package cmg.protocols.gtp.gtpattributes;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.services.mapevent.MapEvent;

/**
 * Describes one fixed-width field of a GTP' packet. The name is also the map-event key the field
 * is built from.
 */
public interface GTPAttribute {

	String getName();

	/**
	 * @return the width of the field in bytes
	 */
	int getMaxLength();

	GTPConstants.Type getType();

	/**
	 * Checks an element of this attribute.
	 * @throws GTPValidationException if its size or value is not allowed
	 */
	void validate(GTPElement element) throws GTPValidationException;

	/**
	 * Builds an element of this attribute from the map-event value under getName().
	 * @throws GTPValidationException if the event has no such value
	 */
	GTPElement constructElement(MapEvent event) throws GTPValidationException;
}
