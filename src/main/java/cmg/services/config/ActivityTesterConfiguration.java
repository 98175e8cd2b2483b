package cmg.services.config;

import java.io.Serializable;

/**
 * What the activity tester is to run against a configuration. The tester reads it; nothing in
 * it is used yet.
 */
public class ActivityTesterConfiguration implements Serializable {

	private static final long serialVersionUID = -7021960414862437263L;
}
