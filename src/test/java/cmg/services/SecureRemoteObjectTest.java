/*
 * Checks that a SecureRemoteObject can name the VM and port of its caller: a call through its own
 * stub yields this VM's id and heartbeat port, a direct local call yields nulls, and a call from a
 * plain RMI client that sends no identity is refused with ServerNotActiveException.
 */
package cmg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cmg.services.security.SecureRemoteObject;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

import org.junit.Test;

public class SecureRemoteObjectTest {

	public interface Probe extends Remote {
		String caller() throws RemoteException, ServerNotActiveException;
	}

	static class ProbeImpl extends SecureRemoteObject implements Probe {
		private static final long serialVersionUID = 1L;

		public String caller() throws ServerNotActiveException {
			return getClientVMId() + ":" + getClientPort();
		}
	}

	@Test
	public void remoteCallKnowsCallingVMLocalCallNoneUnidentifiedCallIsRefused() throws Exception {
		int port = Launcher.port("gui.port.heartbeat"); // first: Launcher moves this VM's ports
		String caller = Services.getLocalVMId() + ":" + port;
		ProbeImpl probe = new ProbeImpl();
		Probe stub = (Probe) SecureRemoteObject.exportObject(probe);
		ProbeImpl unidentified = new ProbeImpl();
		// a client that sends no identity (plain RMI) to a server that reads one
		Probe plain = (Probe) UnicastRemoteObject.exportObject(unidentified, 0, null,
				SecureRemoteObject.getServerSocketFactory());
		try {
			assertEquals(caller, stub.caller());
			assertEquals("null:null", probe.caller());
			try {
				plain.caller();
				fail("a remote call mapped to no caller");
			} catch (ServerNotActiveException e) {
				// refused
			}
			// Calling the stub again after the refusal shows the refused call left identified
			// calls working.
			assertEquals(caller, stub.caller());
		} finally {
			// Forced unexport frees both objects so later tests in this VM are not affected.
			UnicastRemoteObject.unexportObject(probe, true);
			UnicastRemoteObject.unexportObject(unidentified, true);
		}
	}
}
