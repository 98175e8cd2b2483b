package cmg.services.config;

/**
 * Settings of the activity of a system. Activities that have settings use a subclass with
 * their Property fields; this one has none.
 */
public class ActivityProfile extends Profile {

	private static final long serialVersionUID = -1047375020167460370L;
}
