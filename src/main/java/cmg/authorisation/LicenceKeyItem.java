package cmg.authorisation;

import java.io.Serializable;
import java.util.Date;

/**
 * A licensable service, known by its service name. A model type names the item its activity
 * needs; the registry is asked for the licensed item of that name (null when none is licensed).
 * The date, reach and type of an item come from a verified licence only, so an item made from a
 * name alone has none of them.
 */
public class LicenceKeyItem implements Serializable {

	private static final long serialVersionUID = -8402279530553962951L;

	private final String serviceName;

	/**
	 * The item a service needs, without licence data.
	 * @param serviceName the name of the service
	 */
	public LicenceKeyItem(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @return when the licence of the service ends, null, as no licence is verified
	 */
	public Date getWhenReached() {
		return null;
	}

	/**
	 * @return "0" if only a warning is given after the end date; null, as no licence is verified
	 */
	public String getReached() {
		return null;
	}

	/**
	 * @return "D" if the end date is watched while the service runs; null, as no licence is verified
	 */
	public String getServiceType() {
		return null;
	}
}
