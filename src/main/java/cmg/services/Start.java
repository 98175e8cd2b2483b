/*
 * Launches one or more named services in this JVM from the command-line arguments. main first
 * scans every argument to build a bit mask of roles and picks one role to identify the VM. It then
 * fills in default name and path properties through checkComponentProperties and starts each
 * service in argument order. initVM creates the local VM object at most once, guarded by the
 * static vmInitialised flag, and reads allMgrOnDefaultPort, which only the first scan sets. A
 * service whose manager cannot be reached is retried every 30 seconds, and the process exits with
 * status 1 on an unexpected error or when no service was started.
 */
package cmg.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.rmi.server.ExportException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public final class Start {
	/**
	 * Role bits ORed into a mask by main; each is a distinct power of two, so one mask can hold
	 * several roles.
	 */
	static final int REGISTRY = 1;
	static final int MANAGER = 2;
	static final int SERVER = 4;
	static final int ALARM_SERVER = 32;
	/**
	 * Set by initVM after its first full run, so later services reuse the same VM object.
	 */
	private static boolean vmInitialised = false;
	private Start() {}
	
	// True if MANAGER is started with default port.
	private static boolean allMgrOnDefaultPort = true;
	
	

	public static void main(String[] argv) throws Exception {
		Information.printInformation();

		// exitForWrongUsage ends the process, so argv[0] below always exists.
		if (argv.length == 0) exitForWrongUsage();
		
		// Start index for the service loop; it stays 0, so both loops cover every argument.
		int i = 0;

		// -v prints build information and exits before any property or socket setup.
		if (argv[0].equals("-v")) {
			System.out.println("Online Mediation:  5.0");
			System.out.println("Build version:     408");
			System.out.println("Build date:        Mon Apr 07 14:27:11 2008");
			System.out.println("Build revision:    CXC_132_9680_A3_R2A");
			System.exit(0);
		}

		/* 
		 * cmg.manager.host takes the value of manager.host, so that all clients
		 * use the same host to reach the manager. Defaults to localhost.
		 */
		System.setProperty("cmg.manager.host",System.getProperty("manager.host", "localhost"));
		
		CMGRMISocketFactory.activate();
		
		// First pass only classifies arguments and starts nothing; prefix matching means both
		// SERVER and SERVER_X set the SERVER bit, while names like USER_MGR fall to the last
		// branch and set MANAGER.
		int roles = 0;
		for (int j = i; j < argv.length; j++) {
			if (argv[j].startsWith("REGISTRY")) {
				roles |= REGISTRY;
			} else if (argv[j].startsWith("MANAGER")) {
				// A MANAGER argument counts as the REGISTRY role, matching the second loop, which
				// starts the registry for both names.
				roles |= REGISTRY;
			} else if (argv[j].startsWith("SERVER")) {
				roles |= SERVER;
			} else if (argv[j].startsWith("ALARM_SERVER")) {
				roles |= ALARM_SERVER;
			} else {
				roles |= MANAGER;
				// Test if an alternative manager port has been specified.
				StringTokenizer tkzr = new StringTokenizer(argv[j]);
				if (tkzr.hasMoreTokens()) {
					tkzr.nextElement();
					if (tkzr.hasMoreTokens()) {
						allMgrOnDefaultPort = false;
					}
				}
			}
		}

		// One role names the VM, chosen by the fixed priority SERVER, REGISTRY, ALARM_SERVER, then
		// MANAGER. Example: SERVER plus ALARM_SERVER gives mask 36, so SERVER is chosen and only
		// the SERVER branch calls initVM.
		int chosenRoleForVMId = 0;
		if ((roles & SERVER) != 0) {
			chosenRoleForVMId = SERVER;
		} else if ((roles & REGISTRY) != 0) {
			chosenRoleForVMId = REGISTRY;
		} else if ((roles & ALARM_SERVER) != 0) {
			chosenRoleForVMId = ALARM_SERVER;
		} else {
			chosenRoleForVMId = MANAGER;
		}
		
		
		// Default name and path properties must be in place before any service object is built
		// below.
		checkComponentProperties(chosenRoleForVMId);
		
		// Set before the services are constructed, so code on this thread that loads classes
		// through the context loader uses the Services loader.
		Thread.currentThread().setContextClassLoader(Services.getClassLoader());

		int nofSvcStarted = 0;
		for (; i < argv.length; i++) {
			String service = argv[i];

			// Each argument loops until it starts, is ignored as unknown, or turns out to be
			// already exported; firstReConnect limits the reconnect banner to one print.
			boolean serviceStarted = false;
			boolean firstReConnect = true;
			while (!serviceStarted) {
				try {
					if (service.equals("SERVER")) {
						// initVM is called only when the branch matches the chosen role, and it
						// runs at most once either way.
						if (chosenRoleForVMId == SERVER)
							initVM(VM.SERVER, service);
						ConfigurableNodeImpl n = new ConfigurableNodeImpl();
						n.initialize();
												
						// If cmg.charset has not been set, use the platform's default encoding.
						if (System.getProperty("cmg.charset")==null) {
							// The writer's encoding name goes through Charset.forName, so the
							// property holds the charset's canonical name.
							System.setProperty("cmg.charset", 
									Charset.forName(
											new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding()).toString()
								);
						}
						
					} else if (service.equals("REGISTRY")
							|| service.equals("MANAGER")) {
						// Renamed so that initVM receives MANAGER and lowercases it to the VM id
						// "manager" for both REGISTRY and MANAGER arguments.
						service = "MANAGER";
						
						if (chosenRoleForVMId == REGISTRY)
							initVM(VM.REGISTRY, service);
						
						new RegistryImpl();
						// Save the port and host of the manager in properties.
						System.setProperty("cmg.manager.port", Integer.toString(PortHandler.getManager()));
						// Replaces the value copied from manager.host at startup with this host's
						// address, because the registry now runs here.
						System.setProperty("cmg.manager.host", InetAddress.getLocalHost().getHostAddress());
						System.setProperty("manager.host", InetAddress.getLocalHost().getHostAddress());
					} else if (service.equals("USER_MGR")) {
						if (chosenRoleForVMId == MANAGER)
							initVM(VM.MANAGER, service);
						new UserManagerImpl();
					} else if (service.equals("CONFIG_MGR")) {
						if (chosenRoleForVMId == MANAGER)
							initVM(VM.MANAGER, service);
						new ConfigManagerImpl();
					} else if (service.equals("EVENT_MGR")) {
						if (chosenRoleForVMId == MANAGER)
							initVM(VM.MANAGER, service);
						new EventManagerImpl();
					} else if (service.equals("ALARM_MGR")) {
						if (chosenRoleForVMId == MANAGER)
							initVM(VM.MANAGER, service);
						new AlarmManagerImpl();
					} else if (service.equals("DB_MGR")) {
						if (chosenRoleForVMId == MANAGER)
							initVM(VM.MANAGER, service);
						new DBManagerImpl();
					} else if (service.equals("ALARM_SERVER")) {
						if (chosenRoleForVMId == ALARM_SERVER)
							initVM(VM.ALARMSERVER, service);
						AlarmServer as = new AlarmServerImpl();
						as.initialize();
						as.start();
					} else {
						System.out.println(service + ": unknown service, ignored.");
						// Leaves the retry loop without counting the service, so a run of only
						// unknown names ends with exit status 1.
						break;
					}
					// Logs the original argument, so a REGISTRY argument is reported under that
					// name even though service was renamed.
					System.out.println(argv[i] + " service successfully started @ "
							+ getTimeStamp());
					nofSvcStarted++;
					serviceStarted = true;
				} catch (ExportException e) {
					// An export clash ends the retry loop but is not counted in nofSvcStarted.
					System.err.println("Error: " + argv[i] + " already started!");
					serviceStarted = true;
				} catch (ServiceNotAvailableException snae) {
					// Only the first failure prints the diagnosis; later failures sleep quietly
					// and retry the same service.
					if (firstReConnect) {
						// Code 1: version mismatch with the manager.
						if (snae.getCode() == 1) {
							System.err.println("Error: The current software version differs from the software version used by the manager.");
							System.err.println("Please check the version of all installed components.");
							System.err.println("This software has the following version information:");
							System.err.println("Online Mediation:  5.0");
							System.err.println("Build version:     408");
							System.err.println("Build date:        Mon Apr 07 14:27:11 2008");
						} else {
							System.err.println("Error: The manager can not be contacted.");
						}
						firstReConnect = false;
						System.err.println();
						System.err.println("The " + argv[i] + " will now try to reconnect to manager. It will try every 30 seconds until success.");
					}

					try {
						// An interruption only cuts the wait short, and the next attempt follows
						// sooner.
						Thread.sleep(30000L);
					} catch (InterruptedException ignore) {}
				} catch (Exception otherE) {
					System.err.println("Error: " + argv[i] + " can not be started! (" + otherE.getMessage() + "(" + otherE.getClass().getName() + "))");
					otherE.printStackTrace();
					// Any other failure ends the whole JVM, including services already started in
					// it.
					System.exit(1);
				}
			}
		}
		
		// Reached only when no argument produced a counted start; the session is closed before
		// exiting with status 1.
		if (nofSvcStarted == 0) {	
			Services.closeSession();
			System.exit(1);
		}
	}

	public static String getTimeStamp() {
		// A new formatter is built on each call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared between threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		return dateFormat.format(new Date(System.currentTimeMillis()));
	}



	/**
	 * Pick up JVM parameters and check that they are set properly.
	 * 
	 * <p>Properties checked are:
	 * <ul>
	 * <li>cmg.component.name</li>
	 * <li>cmg.path.etc</li>
	 * <li>cmg.path.var</li>
	 * <li>cmg.path.compiled</li>
	 * </ul></p>
	 * 
	 * @param role Indicates which type of component we are dealing with.
	 */
	public static void checkComponentProperties(int role) {

		// An empty name is treated like a missing one and replaced by the role default.
		String propName = "cmg.component.name";
		Object propValue = System.getProperty(propName);

		if (propValue == null || "".equals(propValue)) {
			System.setProperty(propName, getDefaultComponentName(role));
		}

		// Path properties are filled only when absent, and an empty value is kept; with user.dir
		// /opt/cmg and separator /, the default becomes /opt/cmg/etc.
		String prop = System.getProperty("cmg.path.etc");
		if (prop == null) {
			System.setProperty("cmg.path.etc", System.getProperty("user.dir") + File.separator + "etc");
		}
		
		prop = System.getProperty("cmg.path.var");
		if (prop == null) {
			System.setProperty("cmg.path.var", System.getProperty("user.dir") + File.separator + "var");
		}
		
		prop = System.getProperty("cmg.path.compiled");
		if (prop == null) {
			System.setProperty("cmg.path.compiled", System.getProperty("user.dir") + File.separator + "classes");
		}
		
		
		
	}

	/**
	 * 
	 * @param componentRole The role bits of the component.
	 * @return The default value for the cmg.component.name property.
	 */
	private static final String getDefaultComponentName(int componentRole) {
		// main passes a single role value: SERVER (4) gives SERVER1, ALARM_SERVER (32) gives
		// ALARM_SERVER, and REGISTRY (1) or MANAGER (2) fall through to MANAGER.
		if ((componentRole & SERVER) != 0) {
			return "SERVER1";
		} else if ((componentRole & ALARM_SERVER) != 0) {
			return "ALARM_SERVER";
		}

		return "MANAGER"; // Catch all.
	}

	/**
	 * Used only when no arguments are given; prints usage and exits with status 1.
	 */
	private static void exitForWrongUsage() {
		System.err.println("Bad usage.");
		printUsage();
		System.exit(1);
	}

	private static void printUsage() {
		System.out.println("Usage:");
		System.out
				.println("  Start MANAGER:<port> [<service>[:<svc port>] ...]");
		System.out.println("  Start -m <manager host>[:<manager port>] "
				+ "[-a <alarmserver_host>:<dutp_port>] "
				+ "<service>[:<svc port>] [<service>[:<svc port>] ...]");
		System.out.println("  Start -h");
		System.out.println("  Start -v");
	}

	// Categories: 2 = registry, 3 = server, 5 = manager, 7 = alarm server.
	private static void initVM(int theCategory, String theService)
			throws UnknownHostException, IOException {
		// Only the first qualifying service in a run creates the VM object.
		if (vmInitialised) {
			return;
		}
		// Manager-category setup is skipped when any manager argument carried an extra port word,
		// and vmInitialised then stays false.
		if (theCategory == VM.MANAGER && !allMgrOnDefaultPort)
			return;
		// Non-manager ids are the lowercased service name, such as "server" or "alarm_server".
		String id = theService.toLowerCase();

		int portNumber;
		if (theCategory == VM.MANAGER) {
			System.out.println("category = MANAGER");
			id = "manager";
			portNumber = PortHandler.getManagerVmPort();
		} else if (theCategory == VM.SERVER) {
			portNumber = PortHandler.getServerVmPort();
		} else if (theCategory == VM.ALARMSERVER) {
			portNumber = PortHandler.getAlarmVmPort();
		} else {
			portNumber = PortHandler.getRegistryVmPort();
		}
		
		try {
			// Stored in the static VMImpl.local for the rest of the process.
			VMImpl.local = new VMImpl(portNumber, id);
		} catch (Exception e) {
			// A creation failure is only printed; the flag is still set below, so no later service
			// retries it.
			System.out.println("Exception while creating VMImpl : " + e);
		}

		vmInitialised = true;
	}
}
