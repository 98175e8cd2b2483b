package cmg.services.remotefs;

import cmg.services.security.SecureRemoteObject;

import java.rmi.RemoteException;

/**
 * The file server; whoever makes it exports it on its port.
 */
public class FileServerImpl extends SecureRemoteObject implements FileServer {

	private static final long serialVersionUID = 2201744127311617440L;

	private final int port;

	/**
	 * @param port the port to export the file server on
	 */
	public FileServerImpl(int port) throws RemoteException {
		super();
		this.port = port;
	}

	public int getPort() throws RemoteException {
		return port;
	}
}
