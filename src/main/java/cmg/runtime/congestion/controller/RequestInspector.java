package cmg.runtime.congestion.controller;

import cmg.runtime.engine.processing.Request;

/**
 * Looks at each request before the runtime engine admits it.
 */
public interface RequestInspector {

	/**
	 * @param request
	 *          the request to admit
	 * @throws CongestionException
	 *           if the request is refused
	 */
	void controlAccess(Request request) throws CongestionException;
}
