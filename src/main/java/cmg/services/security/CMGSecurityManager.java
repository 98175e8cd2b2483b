package cmg.services.security;

/**
 * The security services of a VM, held by Services. Callers are identified through
 * SecureRemoteObject; this class installs no java.lang.SecurityManager and holds nothing.
 */
public class CMGSecurityManager {

	public CMGSecurityManager() {
	}
}
