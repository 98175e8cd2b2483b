package ericsson.services.mms.gtp.quota.qmpattributes;

import cmg.services.mapevent.MapEvent;

import ericsson.services.mms.gtp.quota.QMPConstants;
import ericsson.services.mms.gtp.quota.QMPValidationException;

import java.util.Collections;
import java.util.List;

/**
 * Describes one QMP element (a TLV value, or a part of a grouped one). The name is also the
 * map-event key the element is built from; grouped elements use "parent_child" keys.
 */
public interface QMPAttribute {

	/**
	 * @return the TLV code (0 for the parts of a grouped element)
	 */
	int getCode();

	/**
	 * @return the largest allowed value length in bytes
	 */
	int getMaxLength();

	String getName();

	QMPConstants.Type getType();

	/**
	 * Checks an element of this attribute.
	 * @throws QMPValidationException if its length or value is not allowed
	 */
	void validate(QMPElement element) throws QMPValidationException;

	/**
	 * @return true if the value is made of child elements
	 */
	boolean isGrouped();

	/**
	 * Builds an element of this attribute from map-event values.
	 * @throws QMPValidationException if a value is missing or doesn't fit
	 */
	QMPElement constructElement(MapEvent event) throws QMPValidationException;

	/**
	 * Splits a grouped element into its children's values, keyed "parent_child".
	 * @throws QMPValidationException always, for an attribute that is not grouped
	 */
	default MapEvent parseElement(QMPElement element) throws QMPValidationException {
		throw new QMPValidationException(getName() + " is not a grouped element");
	}

	/**
	 * @return the children of a grouped attribute in value order; empty for others
	 */
	default List<QMPAttribute> getChildAttributes() {
		return Collections.emptyList();
	}
}
