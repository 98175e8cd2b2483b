package cmg.services.performance;

import cmg.logging.LoggerFactory;
import cmg.services.PortHandler;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The manager's performance tool, exported on the performance tool port.
 */
public class PerformanceImpl extends UnicastRemoteObject implements Performance {

	private static final long serialVersionUID = -6012389764414651113L;

	/**
	 * Logger of the performance tool.
	 */
	public static java.util.logging.Logger myLogger = LoggerFactory.createLogger("module.Performance.Performance Tool");

	public PerformanceImpl() throws RemoteException {
		super(PortHandler.getPerformanceToolPort());
	}
}
