package cmg.services;

import cmg.services.security.SecureRemoteObject;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.server.ServerNotActiveException;

/**
 * This class represents a user of the CMG Online Mediation system.
 *
 */
public class User implements Serializable {
	private static final long serialVersionUID = 3098192095649225405L;
	public static final int ALL_RIGHTS = -1;
	/**
	 * Rights are ordered levels compared numerically, not bit flags. Higher numbers include all
	 * lower permissions.
	 */
	public static final int SUPER_RIGHTS = 8;
	public static final int ADMIN_RIGHTS = 4;
	public static final int ENDUSER_RIGHTS = 2;
	public static final int OPERATOR_RIGHTS = 1;
	public static final int INFO_RIGHTS = 0;

	public static final int PERMISSION_USER_CREATE = SUPER_RIGHTS;
	public static final int PERMISSION_USER_DELETE = SUPER_RIGHTS;
	public static final int PERMISSION_USER_SETPASSWORD = SUPER_RIGHTS;
	public static final int PERMISSION_USER_SETRIGHTS = SUPER_RIGHTS;
	public static final int PERMISSION_USER_GETOTHERSPASSWORD = SUPER_RIGHTS;
	public static final int PERMISSION_JOB_CREATE = ENDUSER_RIGHTS;
	public static final int PERMISSION_JOB_UPDATE = ENDUSER_RIGHTS;
	public static final int PERMISSION_JOB_DELETE = ENDUSER_RIGHTS;
	public static final int PERMISSION_JOB_ASSIGN = OPERATOR_RIGHTS;
	public static final int PERMISSION_JOB_REMOVE = OPERATOR_RIGHTS;
	public static final int PERMISSION_JOB_START = OPERATOR_RIGHTS;
	public static final int PERMISSION_JOB_STOP = OPERATOR_RIGHTS;
	public static final int PERMISSION_JOB_PAUSE = OPERATOR_RIGHTS;
	public static final int PERMISSION_JOB_RESUME = OPERATOR_RIGHTS;
	public static final int PERMISSION_JOB_COUNTERS_RESET = OPERATOR_RIGHTS;
	public static final int PERMISSION_EVENT_ACKNOWLEDGE = ENDUSER_RIGHTS;
	public static final int PERMISSION_ACTIVITY_RESETDATA = ADMIN_RIGHTS;
	public static final int PERMISSION_NODE_TERMINATE = ADMIN_RIGHTS;
	public static final int PERMISSION_LICENSE_ADD = ADMIN_RIGHTS;

	/**
	 * This array is parallel to userRightsAsInt and ordered from highest to lowest.
	 * getRightsAsString and create(String, String, String) depend on that order.
	 */
	public static String[] userRights = { "Super", "Admin", "Normal",
			"Operator", "Info" };
	private static int[] userRightsAsInt = { SUPER_RIGHTS, ADMIN_RIGHTS,
			ENDUSER_RIGHTS, OPERATOR_RIGHTS, INFO_RIGHTS };

	private String name;
	private int rights;
	private String host;

	public int getRights() {
		return rights;
	}

	public String getName() {
		return name;
	}

	public static User getCurrent() {
		return Services.user;
	}

	/**
	 * rights are set only by this constructor. The other leaves them at 0, which equals
	 * INFO_RIGHTS.
	 */
	User(String name, int rights) {
		this.name = name;
		this.rights = rights;
	}

	public User(String name, String host) {
		this.name = name;
		this.host = host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
	public String getHost() {
		return host;
	}
	
	/**
	 * A task is allowed when its required level is at or below the user's level, or the user has
	 * ALL_RIGHTS. ADMIN_RIGHTS (4) passes OPERATOR tasks (1) but not SUPER tasks (8).
	 */
	public boolean hasPermission(int task) {
		if (task <= rights || rights == ALL_RIGHTS) {
			return true;
		}

		return false;
	}

	/**
	 * Verifies user rights for a certain task.
	 * Will not allow guest calls (e.g. non-logged in user).
	 * Equivalent to doing permissionForCallingUser(task, false).
	 * @param task See permission constants in User class
	 * @throws PermissionException
	 */
	protected static void permissionForCallingUser(int task) throws PermissionException {
		permissionForCallingUser(task, false);
	}

	/**
	 * Verifies user rights for a certain task.
	 * Allows guest calls if allowGuestCall is set to true (e.g. non-logged in user).
	 * @param task See permission constants in User class
	 * @param allowGuestCall Set to true to allow the call for non-logged in users (e.g. guest call).
	 * @throws PermissionException If the user is not authorized for the action.
	 */
	protected static void permissionForCallingUser(int task,
			boolean allowGuestCall) throws PermissionException {
		try {
			// A null client VM id means the call did not come from a remote client, so it is
			// always allowed.
			if (SecureRemoteObject.getClientVMId()==null)
				return;// no remote client

			// The lookup is keyed by "vmId:port", so each client connection is checked separately.
			User theUser = User.getClientUserWithPort();
			if (theUser == null && allowGuestCall)
				return;
			if (theUser == null || !theUser.hasPermission(task))
				throw new PermissionException("Not authorized");
		} catch (ServerNotActiveException e) {
			// When the caller or user manager cannot be resolved, access is denied unless guest
			// calls are allowed.
			if (!allowGuestCall)
				throw new PermissionException("Not authorized");
		} catch (ServiceNotAvailableException e) {
			if (!allowGuestCall)
				throw new PermissionException("Not authorized");
		}
	}

	/**
	 * Equality and hash code use only the name, which must not be null. Host and rights are
	 * ignored.
	 */
	public boolean equals(Object object) {
		if ((object instanceof User) && name.equals(((User) object).name)) {
			return true;
		}

		return false;
	}

	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Registers a new user.
	 * @param name The user name.
	 * @param password The password.
	 * @param rights The default user rights for this new user.
	 * @see User#INFO_RIGHTS
	 * @see User#OPERATOR_RIGHTS
	 * @see User#ENDUSER_RIGHTS
	 * @see User#ADMIN_RIGHTS
	 * @see User#SUPER_RIGHTS
	 * @see User#ALL_RIGHTS
	 * @throws ServiceNotAvailableException If the server could not be contacted.
	 * @throws IllegalArgumentException If the user can not be created.
	 * @throws IOException
	 */
	public static final void create(String name, String password, int rights)
			throws ServiceNotAvailableException, IllegalArgumentException,
			PermissionException, IOException {
		try {
			Services.getRegistry().getUserManager().createUser(
					name, password, rights);
		} catch (java.rmi.RemoteException e) {
			throw new ServiceNotAvailableException(e.getMessage());
		}
	}

	/**
	 * Registers a new user.
	 * @param name The user name.
	 * @param password The password.
	 * @param rights The default user rights for this new user (Super, Admin, Normal, Operator, Info).
	 * @throws ServiceNotAvailableException If the server could not be contacted.
	 * @throws IllegalArgumentException If the user level is unknown or the user can not be created.
	 * @throws IOException
	 */
	public static final void create(String name, String password, String rights)
			throws ServiceNotAvailableException, IllegalArgumentException,
			PermissionException, IOException {
		try {
			// -1 is safe as a not-found marker because no entry in userRightsAsInt is -1.
			int numeric = -1;
			for (int i = 0; i < userRightsAsInt.length; i++) {
				// Matching ignores case, so "normal" gives ENDUSER_RIGHTS. A null rights string
				// throws NullPointerException.
				if (rights.compareToIgnoreCase(userRights[i]) == 0)
					numeric = userRightsAsInt[i];
			}
			// This IllegalArgumentException is not caught below and reaches the caller unchanged.
			if (numeric == -1)
				throw new IllegalArgumentException("Unknown user level: "
						+ rights);
			Services.getRegistry().getUserManager().createUser(
					name, password, numeric);
		} catch (java.rmi.RemoteException e) {
			throw new ServiceNotAvailableException(e.getMessage());
		}
	}

	/**
	 * Registers a new user with info rights.
	 * @param name The user name.
	 * @param password The password.
	 * @throws ServiceNotAvailableException If the server could not be contacted.
	 * @throws IllegalArgumentException If the user can not be created.
	 * @throws IOException
	 */
	public static final void create(String name, String password)
			throws ServiceNotAvailableException, IllegalArgumentException,
			PermissionException, IOException {
		create(name, password, INFO_RIGHTS);
	}

	/**
	 * Removes an existing user.
	 * @param name The user name
	 * @throws ServiceNotAvailableException If the server could not be contacted.
	 * @throws IllegalArgumentException If the user can not be removed.
	 * @throws PermissionException If you do not have permission to run this method.
	 * @throws IOException
	 */
	public static final void delete(String name)
			throws ServiceNotAvailableException, IllegalArgumentException,
			PermissionException, IOException {
		try {
			Services.getRegistry().getUserManager()
					.deleteUser(name);
		} catch (java.rmi.RemoteException e) {
			throw new ServiceNotAvailableException(e.getMessage());
		}
	}

	/**
	 * Lists all users.
	 * @return A list of all users
	 * @throws ServiceNotAvailableException If the server could not be contacted.
	 */
	public static final User[] list() throws ServiceNotAvailableException {
		try {
			return Services.getRegistry().getUserManager()
					.listUsers();
		} catch (Exception e) {
			throw new ServiceNotAvailableException(e.getMessage());
		}
	}

	/**
	 * Changes the current user's password
	 * @param oldPassword The old password.
	 * @param newPassword The new password. 
	 * @throws IllegalArgumentException If the password can not be changed.
	 * @throws ServiceNotAvailableException If the server could not be contacted.
	 */
	public static void changePassword(String oldPassword, String newPassword)
			throws IllegalArgumentException, ServiceNotAvailableException {
		try {
			Services.getUserManager().changePassword(
					oldPassword, newPassword);
		} catch (java.rmi.RemoteException e) {
			throw new ServiceNotAvailableException(e.getMessage());
		}
	}

	/**
	 * Changes the rights of a user
	 * @param userName The name of the user.
	 * @param newRights The new user rights.
	 * @throws IllegalArgumentException If the rights can not be changed.
	 * @throws ServiceNotAvailableException If the server could not be contacted.
	 * @throws PermissionException If you do not have permission to run this method.
	 * @see User#INFO_RIGHTS
	 * @see User#OPERATOR_RIGHTS
	 * @see User#ENDUSER_RIGHTS
	 * @see User#ADMIN_RIGHTS
	 * @see User#SUPER_RIGHTS
	 * @see User#ALL_RIGHTS
	 */
	public static void changeRights(String userName, int newRights)
			throws IllegalArgumentException, ServiceNotAvailableException,
			PermissionException {
		try {
			Services.getUserManager().changeRights(userName,
					newRights);
		} catch (java.rmi.RemoteException e) {
			throw new ServiceNotAvailableException(e.getMessage());
		}
	}

	/**
	 * Sets the password of another user
	 * @param userName The name of the other user
	 * @param newPassword The new password. 
	 * @throws IllegalArgumentException If the password can not be set.
	 * @throws ServiceNotAvailableException If the server could not be contacted.
	 * @throws PermissionException If you do not have permission to run this method.
	 */
	public static void setPassword(String userName, String newPassword)
			throws IllegalArgumentException, ServiceNotAvailableException,
			PermissionException {
		try {
			Services.getUserManager().setPassword(userName,
					newPassword);
		} catch (java.rmi.RemoteException e) {
			throw new ServiceNotAvailableException(e.getMessage());
		}
	}

	/**
	 * Returns the user object for the client VM of the current call.
	 * @return The user object
	 * @throws ServerNotActiveException If the session is not of correct type
	 * @throws ServiceNotAvailableException If the server could not be contacted.
	 */
	public static User getClientUser() throws ServerNotActiveException,
			ServiceNotAvailableException {
		try {
			String vmId = SecureRemoteObject.getClientVMId();
			// The lookup key is only the VM id. getClientUserWithPort adds ":port".
			return Services.getUserManager().getUser(vmId);
		} catch (java.rmi.RemoteException e) {
			throw new ServiceNotAvailableException(e.getMessage());
		}
	}

	/**
	 * Returns the user object for the client VM id and port of the current call,
	 * as taken from SecureRemoteObject.
	 * 
	 * @return The user object
	 * @throws ServerNotActiveException If the session is not of correct type
	 * @throws ServiceNotAvailableException If the server could not be contacted.
	 */
	public static User getClientUserWithPort() throws ServerNotActiveException,
			ServiceNotAvailableException {
		try {
			String vmId = SecureRemoteObject.getClientVMId();
			String vmPort = SecureRemoteObject.getClientPort();
			return Services.getUserManager().getUser(vmId
					+ ":" + vmPort);
		} catch (java.rmi.RemoteException e) {
			throw new ServiceNotAvailableException(e.getMessage());
		}
	}

	/**
	 * Returns a String representation of the rights given
	 * @param rights
	 * @return A String representation of the rights.
	 */
	public static final String getRightsAsString(int rights) {
		// This returns the highest level not above rights. With rights 6 it returns "Admin", with
		// ALL_RIGHTS "Super", and with another negative value "None".
		for (int i=0; i < userRightsAsInt.length; i++) {
			if (rights >= userRightsAsInt[i] || rights == ALL_RIGHTS)
				return userRights[i];
		}
		return "None";
	}

	public String toString() {
		// A User made without a host prints as "name@null".
		return name + '@' + host;
	}

}
