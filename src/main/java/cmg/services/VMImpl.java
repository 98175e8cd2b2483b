/*
 * Represents one process as a remote object exported on a given port, identified to others by a
 * host-based id. The constructor builds that id, and the client constructor adds the GUI port, the
 * "client" type and an optional "s-" prefix. The static host field is shared by every instance and
 * is reassigned on each construction. setRegistry and getEvents act on shared state in Services
 * rather than on the instance.
 */
package cmg.services;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UID;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;

public class VMImpl extends UnicastRemoteObject implements VM {

	private static final long serialVersionUID = -1472154913375106693L;

	static VMImpl  local;
	static String       host;
	static int          category;

	private String  id;
	private int port;
	private String componentType;
	private String componentName;

	/**
	 * Creates a VM exported on the given port for the given component type.
	 */
	public VMImpl( int portNumber, String theComponentType) throws RemoteException, UnknownHostException {
		super( portNumber);
		port = portNumber;
		host = System.getProperty("cmg.pkg.name");
		// Falls back to the local host name when the property is unset or empty.
		if (host == null || host.length() == 0 ) {
			host = InetAddress.getLocalHost().getHostName();
		}
		// Keeps only the first label, so "alpha.beta" becomes "alpha".
		if ( host.indexOf( ".") != -1) {
			host = host.substring( 0, host.indexOf( "."));
		}
		// A null type gets a UID, so each such id is unique. Otherwise the id is host plus type,
		// such as "alpha.client", which two VMs of the same type on one host share.
		if  ( theComponentType == null) {
			UID uid = new UID();
			id = host + '.' + uid.toString();
		} else {
			id = host+'.'+theComponentType;
		}
		componentType = theComponentType;
		componentName =  System.getProperty("cmg.component.name");
	}


	/**
	 * This constructor is used by the client
	 */
	public VMImpl( boolean secure) throws RemoteException, UnknownHostException {
		this( PortHandler.getGuiVmPort(), "client");
		if ( secure)
			id = "s-" + id;
	}


	/**
	 * The empty body still matters: a call that reaches it returns normally, while an unreachable
	 * VM makes the remote call throw RemoteException, which the session watcher treats as a dead
	 * VM.
	 */
	public void check () {
	}

	public void setRegistry( Registry registry) {
		Services.registry = registry;
	}


	/**
	 * Returns the pending unregistered events and clears them.
	 */
	public Event[] getEvents() {
		Event[] result;
		// Copies and then replaces the shared list, so a later call returns only events queued
		// after this one.
		synchronized ( VMImpl.class) {
			result = new Event[ Services.unregEvents.size()];
			Services.unregEvents.toArray( result);
			Services.unregEvents = new LinkedList<Event>();
		}
		return result;
	}

	public String getId() {
		return id;
	}

	public String getHost() {
		return host;
	}

	public String getComponentType() {
		return componentType;
	}
	
	public int getPort() throws RemoteException {
		return port;
	}
	
	public String getComponentName() throws RemoteException {
	    return componentName;
	}
}
