package cmg.runtime.engine.processing;

import cmg.services.Activity;

/**
 * Holds the route a routing activity chooses for a transaction. An unset route is null, which
 * ends the transaction.
 */
public class RoutingResultHolder {

	private Activity route;

	/**
	 * @return the chosen next activity, or null if none was set
	 */
	public Activity getRoute() {
		return route;
	}

	/**
	 * @param route
	 *          the next activity of the transaction
	 */
	public void setRoute(Activity route) {
		this.route = route;
	}
}
