package cmg.services;

import cmg.services.events.UserAction;

import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * A session of a user connected from a client VM
 *
 */

public class UserSession {

	private VM vm;
	private String vmId;
	private User user;
	private String ipAdress;

	static Hashtable<String, UserSession> sessions = new Hashtable<String,UserSession>();

	/**
	 * Initializes a session with a client
	 * @param vm	the virtual machine of the connected client
	 * @param user	the session user
	 * @param ipAdress	the IP adress of the conencted client
	 */
	UserSession( User user, VM vm, String ipAdress) throws RemoteException {
		this.user = user;
		this.vm = vm;
		this.vmId = vm.getId();
		this.ipAdress = ipAdress;
		synchronized ( UserSession.sessions) {
			UserSession.sessions.put( vmId + ":" + vm.getPort(), this);
		}
		Services.raise( new UserAction( user, "Session " + vmId + " opened from " + vm.getHost()));
	}

	public void finalize() {
		Services.raise( new UserAction( user, "Session " + vmId + " closed"));
	}

	public VM getVM() {
		return vm;
	}

	public User getUser() {
		return user;
	}

	public String getIpAdress() {
		return ipAdress;
	}
}
