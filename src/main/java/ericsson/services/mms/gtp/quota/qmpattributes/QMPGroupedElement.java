/*
 * Holder type whose only state is a list of child QMP elements.
 */
package ericsson.services.mms.gtp.quota.qmpattributes;

import java.util.List;

public class QMPGroupedElement{
	private List<QMPElement> childElements;
}
