package cmg.services;

import cmg.logging.LoggerFactory;
import cmg.mgmt.notification.NotificationId;
import cmg.services.security.SecureRemoteObject;
import cmg.util.ConsoleEraser;
import cmg.util.IniFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * User manager implementation. Access check methods throw a PermissionException
 * if the access is to be denied.
 *
 */

class UserManagerImpl extends SecureRemoteObject implements UserManager {
	/**
	 * Secret suffix, appended to the password before hashing
	 */
	private static final String SECRET = "v4"; 

	/**
	 * Password digest algorithm
	 */
	private static final String PWD_ENC_ALG = "MD5";

    private Logger myLogger       = LoggerFactory.createLogger(LOGGER_NAMESPACE);
    private static final String LOGGER_NAMESPACE = "module.User Management.User Manager";

    /**
     * Full path and name of the users file
     */
    private String usersFileName;

	/**
	 * Creates the user manager.
	 */
	UserManagerImpl() throws RemoteException, ServiceNotAvailableException {
        myLogger.info("UserManager created...");

        /**
         * Put the users file in the etc folder
         */
        usersFileName = Services.getEtcPath() + File.separator + "users.ini";
        File etcDir = new File( (new File( usersFileName)).getParent());
        if ( !etcDir.exists())
        	etcDir.mkdir();
		SecureRemoteObject.exportObject( this, PortHandler.getUserManager());
		Services.getRegistry().register( this, Services.getLocalVM());
		Scheduler.add(new WatchVMTask());
		/**
		 * If first startup then create the super user
		 */
		File userFile = new File( usersFileName);
		if ( !userFile.exists()) {
			try {
				System.out.println();
				System.out.println( "Since this is the first time manager is started you have to create a super user.");

				System.out.print( "Username: ");
				BufferedReader in = new BufferedReader( new InputStreamReader( System.in));
				String userName = in.readLine();

				boolean found = false;
				String passwd = "";
				for ( int i=0; i<5; i++) {
					System.out.print( "Password: ");
					ConsoleEraser consoleEraser = new ConsoleEraser();
					consoleEraser.start();
					passwd = in.readLine();
					consoleEraser.halt();
					System.out.print( "\b");
					if ( passwd == null || passwd.length() < 4) {
						System.out.println( "Password must contain at least 4 characters.");
					} else {
	
						System.out.print( "Confirm password: ");
						consoleEraser = new ConsoleEraser();
						consoleEraser.start();
						String passwd2 = in.readLine();
						consoleEraser.halt();
						System.out.print("\b");
	
						if( passwd.compareTo( passwd2) == 0) {
							found = true;
							break;
						}
					}
				}
				if ( !found) {
					// TODO: this should not be thrown!
					throw new ServiceNotAvailableException( "No users exist");
				}
		                
				addUser( userName, passwd, User.SUPER_RIGHTS, false);

				in.close();
			} catch ( IOException ioe) {
				// TODO: this should not be thrown!
				throw new ServiceNotAvailableException( "No users exist");
			}
		}
	}
	

	/**
	 * Open a user session
	 * @param userName the user
	 * @param password in clear text!
	 * @param vm the VM object representing the client virtual machine
	 * @return user object for the session
	 */
	public User openSession( String userName, String password, VM vm) throws RemoteException, IllegalArgumentException, ServerNotActiveException {
		User user = getUser( userName, password);
		if ( user == null) {
			throw new IllegalArgumentException();
		}
		user.setHost( vm.getHost());
		String ipAdress;
		try {
			ipAdress = getClientHost();
		} catch ( ServerNotActiveException e) {
			ipAdress = "Unknown IP";
		}
		new UserSession( user, vm, ipAdress);
		Services.notify( NotificationId.USER_LOGGED_IN, "User " + userName + " logged in");
		return user;
	}
		 

	/**
	 * Create a new user with the supplied password.
	 * @param name
	 * @param password
	 * @param rights
	 */
	public void createUser( String name, String password, int rights) throws IllegalArgumentException, PermissionException, IOException {
		checkPermission( User.PERMISSION_USER_CREATE);
		addUser( name, password, rights, false);
	}
	

	/**
	 * Add a user.
	 * @param name
	 * @param password
	 * @param rights
	 * @param update if true then the password is an update of an old one
	 * @throws IllegalArgumentException (in the event that the user allready exists)
	 */
	private void addUser( String name, String password, int rights, boolean update) throws IllegalArgumentException, IOException {

		IniFile users = new IniFile( usersFileName);
        	if ( !update && users.findSubjectLine( name) != -1) {
        		throw new IllegalArgumentException( "User already exist");
        	}
		if ( update && users.findSubjectLine( name) == -1) {
        		throw new IllegalArgumentException( "User doesn't exist");
        	}
		users.setValue( name, "password", encrypt( password+rights+SECRET));
		users.setValue( name, "rights", Integer.toBinaryString( rights));
		users.saveFile();
		Services.notify( NotificationId.USER_ADDED, "User " + name + " added");
	}

	
	/**
	 * Change the calling user's own password.
	 * @param oldPassword
	 * @param newPassword
	 */
	public void changePassword( String oldPassword, String newPassword) throws IllegalArgumentException, ServiceNotAvailableException {
		try {
			changePassword( null, oldPassword, newPassword);
		} catch ( PermissionException pe) {
			/**
			 * A user can never get a permission exception in this case
			 */
		}
	}
	

	/**
	 * Changes the user's password.
	 * @param userName the user's name
	 * @param newPassword
	 */
	public void setPassword( String userName, String newPassword) throws IllegalArgumentException, ServiceNotAvailableException, PermissionException {
		changePassword( userName, null, newPassword);
	}
	

	/**
	 * Changes the user's password and in the case it's a user changing his own password
	 * then he must supply his old password.
	 * @param userName the user's name
	 * @param oldPassword (only if it's a user changing his own password)
	 * @param newPassword
	 */
	private void changePassword( String userName, String oldPassword, String newPassword) throws IllegalArgumentException, ServiceNotAvailableException, PermissionException {
		User user = null;
		try {
			user = getUser( getClientVMId() + ":" + getClientPort());
		} catch ( ServerNotActiveException e) {
			/**
			 * Client is local and no user is assigned
			 */
		}
		if ( user == null) {
			throw new IllegalArgumentException( "Can't change password when not logged in");
		}

		String name = ( userName == null ? user.getName() : userName);
		IniFile users = new IniFile( usersFileName);
		if ( users.findSubjectLine( name) == -1) {
        		throw new ServiceNotAvailableException( "");
        	}

		String rightsStr = users.getValue( name, "rights");
		int rights = 0;
		if ( rightsStr != null) {
			rights = Integer.parseUnsignedInt( rightsStr, 2);
		}
		if ( userName == null) {
			String refPassword = users.getValue( name, "password");
			String encryptedPasswd = encrypt( oldPassword+rights+SECRET);
			if ( !refPassword.equals( encryptedPasswd)) {
				throw new IllegalArgumentException( "Wrong old password");
			}
		} else {
			checkPermission( User.PERMISSION_USER_SETPASSWORD);
		}
		users.setValue( name, "password", encrypt( newPassword+rights+SECRET));
		try {
			users.saveFile();
		} catch ( Exception e) {
			throw new ServiceNotAvailableException( "Couldn't update password: " + e);
		}
		Services.notify( NotificationId.USER_UPDATED, "Password for user " + name + " updated");
	}
	
	/**
	 * Change the user's rights. To be used only for another user than oneself.
	 * To change rights you have to be logged in.
	 * @param userName user name
	 * @param newRights new rights
	 */
	public void changeRights( String userName, int newRights) throws IllegalArgumentException, ServiceNotAvailableException, PermissionException {
		try {
			getUser(getClientVMId() + ":" + getClientPort());
		} catch ( ServerNotActiveException e) {
			/**
			 * Never allow this for local calls. Use local method (not remote) instead
			 */
			throw new IllegalArgumentException( "Can't change rights when not logged in");
		}
		checkPermission( User.PERMISSION_USER_SETRIGHTS);
		IniFile users = new IniFile( usersFileName);
		if ( users.findSubjectLine( userName) == -1) {
        		throw new ServiceNotAvailableException( "");
        	}
		users.setValue( userName, "rights", Integer.toBinaryString( newRights));
		try {
			users.saveFile();
		} catch ( Exception e) {
			throw new ServiceNotAvailableException( "Couldn't update password: " + e);
		}
	}
	

	/**
	 * Delete a user.
	 * @param name
	 * @throws IOException
	 */
	public void deleteUser( String name) throws IllegalArgumentException, PermissionException, IOException {
		checkPermission( User.PERMISSION_USER_DELETE);
		IniFile users = new IniFile( usersFileName);
		if ( users.findSubjectLine( name) < 0) {
			throw new IllegalArgumentException( "Unknown user: " + name);
		}
		users.deleteSubject( name);
		users.saveFile();
		Services.notify( NotificationId.USER_DELETED, "User " + name + " deleted");
	}


	/**
	 * Checks if the command is OK for the user.
	 * @param task the permission required
	 * @throws PermissionException if the user lacks the permission
	 */
	private void checkPermission( int task) throws PermissionException {
		try {
			User user = getUser( getClientVMId() + ":" + getClientPort());
			if ( user == null || !user.hasPermission( task)) {
				throw new PermissionException( "Not authorized");
			}
		} catch ( ServerNotActiveException rre) {
			/**
			 * If server is not active request came from local VM.
			 */
			throw new PermissionException( "Not authorized");
		}
	}


	/**
	 * Return the authenticated user.
	 * @param name
	 * @param password in clear text!
	 * @return the user object or null if no valid user
	 */
	public User getUser( String name, String password) {
		IniFile users = new IniFile( usersFileName);
		if ( users.findSubjectLine( name) == -1) {
        		return null;
        	}
		String rightsStr = users.getValue( name, "rights");
		int rights = 0;
		if ( rightsStr != null) {
			rights = Integer.parseUnsignedInt( rightsStr, 2);
		}
		String refPassword = users.getValue( name, "password");
		String encryptedPasswd = encrypt( password+rights+SECRET);
		if ( !refPassword.equals( encryptedPasswd)) {
				return null;
		}
		return new User( name, rights);
	}

	/**
	 * Returns the rights for a user of a specific VM
	 * @param VMId
	 * @return the users rights for the VM
	 */
	public int getRights( String VMId) {
		UserSession session = UserSession.sessions.get( VMId);
		if ( session == null) {
			return 0;
		}
		return session.getUser().getRights();
	}

	
	/**
	 * Returns the user for a specific VM or null
	 * @param VMId
	 * @return the matching user or null
	 */
	public User getUser( String VMId) {
		if ( VMId == null) {
			return null;
		}
		UserSession session = UserSession.sessions.get( VMId);
		if ( session == null) {
			return null;
		}
		return session.getUser();
	}


	/**
	 * Lists all users in the users file with their rights.
	 */
	public User[] listUsers() throws RemoteException {

		IniFile userFile = new IniFile( usersFileName);
		String[] subjects = userFile.getSubjects();
		User[] users = new User[ subjects.length];
		for ( int i=0; i<subjects.length; i++) {
			String rightsStr = userFile.getValue( subjects[ i], "rights");
			int rights = 0;
			if ( rightsStr != null) {
				rights = Integer.parseUnsignedInt( rightsStr, 2);
			}
			users[ i] = new User( subjects[ i], rights);
		}
		return users;
	}


	private String encrypt( String password) {
		try {
			MessageDigest md = MessageDigest.getInstance( PWD_ENC_ALG);
			md.update( password.getBytes());
			return asHex( md.digest());
		} catch (NoSuchAlgorithmException e) {
			myLogger.severe("MD5 algorithm missing in JVM. Unable to encrypt.");
		}
		return "";
	}


	/**
	 * A long term task that keeps a watch on the VMs of the user sessions.
	 * A dead VM will be removed.
	 */
	class WatchVMTask extends SchedulableTask {

		long execTime;

		public WatchVMTask() {
			execTime = System.currentTimeMillis() + 5000;
		}


		/**
		 * Loops thru all the session VMs and removes any dead ones.
		 */
		public void execute() {
			boolean gcReq = false;
			Hashtable tempSessions;
			synchronized ( UserSession.sessions) {
				tempSessions = (Hashtable)UserSession.sessions.clone();
			}
			Iterator iter = tempSessions.keySet().iterator();
			List<String> toRemove = new LinkedList<String>();
			while ( iter.hasNext()) {
				String vmId = (String)iter.next();
				UserSession session = UserSession.sessions.get( vmId);
				/**
				 * Check to be made as session might have been closed
				 * while looping thru the copy...
				 */
				if ( session == null) {
					continue;
				}
				String ipAdress = session.getIpAdress();
				try {
					session.getVM().check();
				} catch ( RemoteException re) {
					toRemove.add( vmId);
					try {
						((TrueConfigManager)Services.getConfigManager()).unlockAll( ipAdress);
					} catch ( Exception ae) {
						myLogger.severe( "Could not release potential locks for " + vmId);
					}
					gcReq = true;
				}
			}
			synchronized ( UserSession.sessions) {
				UserSession.sessions.keySet().removeAll( toRemove);
			}
			/**
			 * Pro-active garbage collection. Helps getting an quick response
			 * if too many clients are logged in, but forces some CPU load.
			 */
			if ( gcReq)
				System.gc();
			/**
			 * Run every second
			 */
			execTime = System.currentTimeMillis()+1000;
		}

		public long getNextPlannedExecTime() {
			return execTime;
		}
	}


	private static String asHex (byte hash[]) {
		StringBuffer buf = new StringBuffer(hash.length * 2);

		for (int i = 0; i < hash.length; i++) {
			if (((int) hash[i] & 0xff) < 0x10 )
				buf.append("0");
			buf.append(Long.toString((int) hash[i] & 0xff, 16));
		}
		return buf.toString();
	}

}
