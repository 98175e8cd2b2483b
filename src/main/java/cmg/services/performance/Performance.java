package cmg.services.performance;

import java.rmi.Remote;

/**
 * The manager's performance tool, as reached by clients.
 */
public interface Performance extends Remote {
}
