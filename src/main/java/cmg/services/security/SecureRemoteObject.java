package cmg.services.security;

import cmg.services.Services;
import cmg.services.VMImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

/**
 * A remote object that knows which VM calls it. It is exported with a pair of socket factories:
 * the client factory, which runs in the calling VM, first writes the id and port of that VM
 * (Services.getLocalVM()) on each new connection; the server side reads them before RMI reads
 * the connection and keeps them for the thread that serves it. getClientVMId and getClientPort
 * then answer them during a remote call.
 * <p>
 * The server side also accepts connections without this header (plain RMI, as the RMI registry
 * stub uses for a lookup); a call on such a connection has no known caller.
 */
public abstract class SecureRemoteObject extends RemoteServer {

	private static final long serialVersionUID = -5216813221318649003L;

	/**
	 * First four bytes of a connection that carries the caller's identity ("CMGS").
	 */
	private static final int MAGIC = 0x434d4753;

	/**
	 * Connect timeout of the client sockets, as CMGRMISocketFactory uses.
	 */
	private static final int CONNECT_TIMEOUT = 30000;

	private static final ClientFactory CLIENT_FACTORY = new ClientFactory();
	private static final ServerFactory SERVER_FACTORY = new ServerFactory();

	/**
	 * The connection served by the current thread, set when it reads the connection's header.
	 */
	private static final ThreadLocal<IdentifiedSocket> CONNECTION = new ThreadLocal<IdentifiedSocket>();

	/**
	 * Does not export the object; subclasses export themselves with exportObject.
	 */
	protected SecureRemoteObject() {
		super();
	}

	/**
	 * Exports the object on the given port with the caller identifying socket factories.
	 * @return the stub of the object
	 * @throws java.rmi.server.ExportException if the port is in use or the object already exported
	 */
	public static Remote exportObject(Remote obj, int port) throws RemoteException {
		return UnicastRemoteObject.exportObject(obj, port, CLIENT_FACTORY, SERVER_FACTORY);
	}

	/**
	 * Exports the object on an anonymous port with the caller identifying socket factories.
	 * @return the stub of the object
	 */
	public static Remote exportObject(Remote obj) throws RemoteException {
		return exportObject(obj, 0);
	}

	/**
	 * @return the client socket factory that sends the caller's identity
	 */
	public static RMIClientSocketFactory getClientSocketFactory() {
		return CLIENT_FACTORY;
	}

	/**
	 * @return the server socket factory that reads the caller's identity
	 */
	public static RMIServerSocketFactory getServerSocketFactory() {
		return SERVER_FACTORY;
	}

	/**
	 * @return the id of the calling VM, or null when the current thread is not serving a remote call
	 * @throws ServerNotActiveException if the remote call came on a connection that did not
	 *         identify the calling VM
	 */
	public static String getClientVMId() throws ServerNotActiveException {
		IdentifiedSocket connection = getConnection();
		return (connection == null ? null : connection.vmId);
	}

	/**
	 * @return the port of the calling VM, or null when the current thread is not serving a remote call
	 * @throws ServerNotActiveException if the remote call came on a connection that did not
	 *         identify the calling VM
	 */
	public static String getClientPort() throws ServerNotActiveException {
		IdentifiedSocket connection = getConnection();
		return (connection == null ? null : connection.vmPort);
	}

	private static IdentifiedSocket getConnection() throws ServerNotActiveException {
		try {
			RemoteServer.getClientHost();
		} catch (ServerNotActiveException e) {
			return null; // not a remote call
		}
		IdentifiedSocket connection = CONNECTION.get();
		if (connection == null || connection.vmId == null || connection.isClosed()) {
			throw new ServerNotActiveException("The calling VM is not identified");
		}
		return connection;
	}

	/**
	 * Runs in the calling VM: connects and writes the id and port of the local VM.
	 */
	static final class ClientFactory implements RMIClientSocketFactory, Serializable {

		private static final long serialVersionUID = 3000841237018413395L;

		public Socket createSocket(String host, int port) throws IOException {
			String vmId = "";
			String vmPort = "";
			VMImpl vm = Services.getLocalVM();
			if (vm != null) {
				vmId = vm.getId();
				vmPort = String.valueOf(vm.getPort());
			}
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeInt(MAGIC);
				out.writeUTF(vmId);
				out.writeUTF(vmPort);
				out.flush();
			} catch (IOException e) {
				socket.close();
				throw e;
			}
			return socket;
		}

		public boolean equals(Object o) {
			return o instanceof ClientFactory;
		}

		public int hashCode() {
			return ClientFactory.class.hashCode();
		}
	}

	/**
	 * Runs in the serving VM: its server sockets give connections that read the caller's identity.
	 */
	static final class ServerFactory implements RMIServerSocketFactory, Serializable {

		private static final long serialVersionUID = -3154318400707385069L;

		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port) {
				public Socket accept() throws IOException {
					Socket socket = new IdentifiedSocket();
					implAccept(socket);
					return socket;
				}
			};
		}

		public boolean equals(Object o) {
			return o instanceof ServerFactory;
		}

		public int hashCode() {
			return ServerFactory.class.hashCode();
		}
	}

	/**
	 * An accepted connection. The first read, made by the thread that serves the connection,
	 * reads the header and binds the connection to that thread.
	 */
	static final class IdentifiedSocket extends Socket {

		private InputStream in;
		/**
		 * Set when a header was read; null for a plain RMI connection.
		 */
		volatile String vmId;
		volatile String vmPort;

		public synchronized InputStream getInputStream() throws IOException {
			if (in == null) {
				in = new HeaderInputStream(new PushbackInputStream(super.getInputStream(), 4));
			}
			return in;
		}

		public synchronized void close() throws IOException {
			if (CONNECTION.get() == this) {
				CONNECTION.remove();
			}
			super.close();
		}

		final class HeaderInputStream extends FilterInputStream {

			private boolean headerRead;

			HeaderInputStream(PushbackInputStream in) {
				super(in);
			}

			private void readHeader() throws IOException {
				if (headerRead) {
					return;
				}
				headerRead = true;
				CONNECTION.set(IdentifiedSocket.this);
				PushbackInputStream pin = (PushbackInputStream) in;
				byte[] first = new byte[4];
				int n = 0;
				while (n < 4) {
					int r = pin.read(first, n, 4 - n);
					if (r < 0) {
						break;
					}
					n += r;
				}
				int magic = ((first[0] & 0xff) << 24) | ((first[1] & 0xff) << 16)
						| ((first[2] & 0xff) << 8) | (first[3] & 0xff);
				if (n == 4 && magic == MAGIC) {
					DataInputStream data = new DataInputStream(pin);
					String id = data.readUTF();
					vmPort = data.readUTF();
					vmId = id;
				} else if (n > 0) {
					// a plain RMI connection: give its first bytes back
					pin.unread(first, 0, n);
				}
			}

			public int read() throws IOException {
				readHeader();
				return super.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				readHeader();
				return super.read(b, off, len);
			}

			public long skip(long n) throws IOException {
				readHeader();
				return super.skip(n);
			}

			public int available() throws IOException {
				return headerRead ? super.available() : 0;
			}
		}
	}
}
