/*
 * Resolves the port numbers of the manager, alarm, GUI, CLI and server processes from JVM system
 * properties, each keyed by a property name with a built-in default. Each getter delegates to
 * getPort, which parses the property and, when it is absent or empty, writes the default back into
 * the system properties so later readers see the same value. getPortRange instead hands out ports
 * from a base number in a rotating window, keeping that state in static fields. The main method
 * checks one group's ports by trying to bind each one locally and printing FREE or BUSY.
 */
package cmg.services;

import cmg.logging.LoggerFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  This class provides static methods for retrieve all ports used by the
 * different components in the system. <br> 
 * Ports are read from system properties, falling back to default values.
 *  
 */
public class PortHandler {
	/**
	 * Maps each property name to its default port; outPut uses it to find the fallback for a name
	 * taken from the group lists, and the AdventNet names are held here though no group list
	 * contains them.
	 */
	private static Map<String, Integer>defaultPorts = new HashMap<String, Integer>();
	
	// Manager !!!!
	private static final String managerSTR = "manager.port.manager";
	private static final int manager = 2020;
	private static String alarmManagerSTR = "manager.port.alarm_mgr";
	private static final int alarmManager = 2021;
	private static String eventManagerSTR = "manager.port.event_mgr";
	private static final int eventManager = 2022;
	private static String userManagerSTR = "manager.port.user_mgr";
	private static final int userManager = 2023;
	private static String configManagerSTR ="manager.port.config_mgr";
	private static final int configManager = 2024;
	private static String nodePortSTR ="manager.port.nodeport";
	private static final int nodePort = 2025;
	private static String remoteFileServerSTR ="manager.port.fileserver";
	private static final int remoteFileServer = 2026;
	private static String remoteFileBrowserSTR ="manager.port.filebrowser";
	private static final int remoteFileBrowser = 2027;
	private static String databaseManagerSTR ="manager.port.database_mgr";
	private static final int databaseManager = 2028;
	
	private static String alarmManagerMonitorSTR ="manager.port.alarm_monitor";
	private static int alarmManagerMonitor  = 2029;
	private static String configurableNodeImplMonitorSTR = "manager.port.config_monitor" ;
	private static int configurableNodeImplMonitor = 2030;
	private static String throughputEventMonitorSTR ="manager.port.tp_monitor" ;
	private static int throughputEventMonitor = 2031;
	private static String throughputResponseEventMonitorSTR ="manager.port.tpres_monitor" ;
	private static int throughputResponseEventMonitor = 2032;
	private static String dBManagerMonitorSTR = "manager.port.database_monitor";
	private static int dBManagerMonitor = 2033;
	
	private static String managerVmPortSTR = "manager.port.heartbeat";
	private static final int managerVmPort = 2034;
	private static String registryVmPortSTR = "manager.port.reg_heartbeat";
	private static final int registryVmPort = 2035;
	private static String performanceToolPortSTR = "manager.port.performance";
	private static final int performanceToolPort = 2036;
	
	// Alarm !!!!
	private static String  alarmServerRmiSTR ="alarm.port.alarm";
	private static final int alarmServerRmi = 2039;
	private static final String alarmVMPortSTR = "alarm.port.heartbeat";
	private static final int alarmVMPort  =  2041;
	private static String  alarmServerDutpSTR ="alarm.port.dutp";
	private static final int alarmServerDutp = 2042;
	private static String  alarmHandlerMonitorSTR ="alarm.port.alarm_monitor";
	private static int alarmHandlerMonitor = 2043;
	
	//GUI !!!!!!!
	private static String guiEventMonitorSTR = "gui.port.gui"; 
	private static int guiEventMonitor = 2045;
	private static String  guiVmPortSTR= "gui.port.heartbeat";
	private static final int guiVmPort=  2046;
	
	//CLI !!!!!!!
	private static String cliSTR = "cli.port.cli"; 
	private static int cli = 2047;
	
	//ADVENTNET !!!!!!!
	private static String adventNetListenerSTR = "alarm.adventnet.listener"; 
	private static int adventNetListenerPort= 2051;
	private static String adventNetTrapSenderSTR = "alarm.adventnet.trap_sender"; 
	private static int adventNetTrapSenderPort = 2052;
	
	// SERVER !!!!!!!!!
	private static String serverPortSTR = "server.port.server";
	private static final int serverPort = 2060;
	private static String serverVmPortSTR = "server.port.heartbeat";
	private static final int serverVmPort = 2061;
	/**
	 * Public, so other code can refer to the same property name; getPortRange reads it directly
	 * rather than through getPort.
	 */
	public static String portRangeSTR ="server.port.range";
	/**
	 * Base of the rotating range; -1 means not yet loaded, so the first getPortRange call reads it
	 * once and caches it for the life of the JVM.
	 */
	private static int portRange = -1;
	private static final int portRangeDefault = 2065;
	
	//Startup
	static HashMap<Integer,String> managerList = new HashMap<Integer,String>();
	/**
	 * Together with managerList, these map a running index to the property names of one process
	 * group, and main picks one of them by its argument.
	 */
	static HashMap<Integer,String> alarmList = new HashMap<Integer,String>();
	static HashMap<Integer,String> guiList = new HashMap<Integer,String>();
	static HashMap<Integer,String> cliList = new HashMap<Integer,String>();
	static HashMap<Integer,String> serverList = new HashMap<Integer,String>();
	/**
	 * Has no entry in defaultPorts or any group list, so main never prints it; it is read only
	 * through getPortRangeEnd.
	 */
	public static String portRangeEndSTR ="server.port.range.end";
	/**
	 * Number of ports in the rotating window; getPortRange uses it as the modulus and sees the
	 * default of 2 until getPortRangeEnd replaces it from the property.
	 */
	private static int portRangeEnd = 2;
	/**
	 * Starts at -1 so the first getPortRange call advances it to offset 0.
	 */
	private static int portRangePointer = -1;
	
	private static final String LOGGER_NAMESPACE =
		"module.Services.Port Handler";

	private static Logger myLogger = LoggerFactory.createLogger ( LOGGER_NAMESPACE);
	
	
	static { 
		// Each default is registered under its property name; a name missing from this map would
		// make defaultPorts.get in outPut return null and end in the caught NullPointerException.
		defaultPorts.put(managerSTR  ,  manager  );
		defaultPorts.put(alarmManagerSTR  ,alarmManager  );
		defaultPorts.put(eventManagerSTR  ,  eventManager  );
		defaultPorts.put(userManagerSTR  ,  userManager  );
		defaultPorts.put( configManagerSTR  ,  configManager  );
		defaultPorts.put(nodePortSTR  ,  nodePort  );
		defaultPorts.put( remoteFileServerSTR  ,  remoteFileServer  );
		defaultPorts.put( remoteFileBrowserSTR  ,  remoteFileBrowser  );
		defaultPorts.put( databaseManagerSTR  ,  databaseManager  );
		
		defaultPorts.put( managerVmPortSTR  ,  managerVmPort  );
		defaultPorts.put( registryVmPortSTR  ,  registryVmPort  );
		defaultPorts.put( performanceToolPortSTR  ,  performanceToolPort  );
		
		defaultPorts.put( alarmServerRmiSTR  ,  alarmServerRmi  );
		defaultPorts.put(  alarmVMPortSTR  ,   alarmVMPort  );
		defaultPorts.put(  alarmServerDutpSTR  ,   alarmServerDutp  );
		defaultPorts.put( alarmHandlerMonitorSTR,   alarmHandlerMonitor);
		
		defaultPorts.put(guiEventMonitorSTR ,guiEventMonitor);
		defaultPorts.put(guiVmPortSTR , guiVmPort);
		defaultPorts.put(cliSTR , cli);
		
		defaultPorts.put( serverPortSTR  ,   serverPort );
		defaultPorts.put( serverVmPortSTR  ,   serverVmPort);
		defaultPorts.put( portRangeSTR  ,   portRangeDefault);
		
		defaultPorts.put( configurableNodeImplMonitorSTR  ,   configurableNodeImplMonitor);
		defaultPorts.put( throughputResponseEventMonitorSTR  ,   throughputResponseEventMonitor);
		defaultPorts.put( dBManagerMonitorSTR  ,   dBManagerMonitor);
		
		defaultPorts.put( alarmManagerMonitorSTR  ,   alarmManagerMonitor);
		defaultPorts.put( throughputEventMonitorSTR  ,   throughputEventMonitor);
		
		defaultPorts.put( adventNetListenerSTR  ,   adventNetListenerPort);
		defaultPorts.put( adventNetTrapSenderSTR  ,   adventNetTrapSenderPort);
		
		//Manager
		managerList.put(new Integer(1),managerSTR);
		// Indices start at 1 and only label entries; main reads the values, and HashMap iteration
		// order is not promised to follow the index.
		managerList.put(new Integer(2),alarmManagerSTR);
		managerList.put(new Integer(3),eventManagerSTR);
		managerList.put(new Integer(4),userManagerSTR);
		managerList.put(new Integer(5),configManagerSTR);
		managerList.put(new Integer(6),nodePortSTR);
		managerList.put(new Integer(7),remoteFileServerSTR);
		managerList.put(new Integer(8),remoteFileBrowserSTR);
		managerList.put(new Integer(9),databaseManagerSTR);
		
		managerList.put(new Integer(10),alarmManagerMonitorSTR);
		managerList.put(new Integer(11),configurableNodeImplMonitorSTR);
		managerList.put(new Integer(12),throughputEventMonitorSTR);
		managerList.put(new Integer(13),throughputResponseEventMonitorSTR);
		managerList.put(new Integer(14),dBManagerMonitorSTR);
		managerList.put(new Integer(15),managerVmPortSTR);
		managerList.put(new Integer(16),registryVmPortSTR);
		managerList.put(new Integer(17),performanceToolPortSTR);
		
		
		//Alarm
		alarmList.put(new Integer(1),alarmServerRmiSTR);
		alarmList.put(new Integer(2),alarmVMPortSTR);
		alarmList.put(new Integer(3),alarmServerDutpSTR);
		alarmList.put(new Integer(4),alarmHandlerMonitorSTR);
		
		//Gui
		guiList.put(new Integer(1),guiEventMonitorSTR);
		guiList.put(new Integer(2),guiVmPortSTR);
		
		//Cli
		cliList.put(new Integer(1),cliSTR);
		
		//Server
		serverList.put(new Integer(1),serverPortSTR);
		serverList.put(new Integer(2),serverVmPortSTR);
		serverList.put(new Integer(3),portRangeSTR);
		
	}
	
	/**
	 * Each getter below passes its property name and default constant to getPort, so a set
	 * property such as manager.port.alarm_mgr=3021 returns 3021, while an unset one returns 2021
	 * and is then stored as the property.
	 */
	public static int getAlarmVmPort() {
		return getPort( alarmVMPortSTR, alarmVMPort );
	}
	public static int getDBManagerMonitor() {
		return getPort( dBManagerMonitorSTR, dBManagerMonitor );
	}
	public static int getThroughputResponseEventMonitor() {
		return getPort( throughputResponseEventMonitorSTR, throughputResponseEventMonitor );
	}
	public static int getThroughputEventMonitor() {
		return getPort( throughputEventMonitorSTR, throughputEventMonitor );
	}
	public static int getConfigurableNodeImplMonitor() {
		return getPort( configurableNodeImplMonitorSTR, configurableNodeImplMonitor );
	}
	
	public static int getGuiEventMonitor() {
		return getPort( guiEventMonitorSTR, guiEventMonitor );
	}
	
	public static int getCli() {
		return getPort( cliSTR,cli);
	}
	public static int getAlarmHandlerMonitor() {
		return getPort( alarmHandlerMonitorSTR, alarmHandlerMonitor );
	}
	public static int getAlarmManagerMonitor() {
		return getPort( alarmManagerMonitorSTR, alarmManagerMonitor);
	}
	
	public static int getRegistryVmPort() {
		return getPort( registryVmPortSTR, registryVmPort );
	}
	public static int getPerformanceToolPort() {
		return getPort( performanceToolPortSTR, performanceToolPort );
	}
	public static int getManagerVmPort() {
		return getPort( managerVmPortSTR, managerVmPort );
	}
	
	public static int getServerVmPort() {
		return getPort( serverVmPortSTR, serverVmPort );
	}
	public static int getGuiVmPort() {
		return getPort( guiVmPortSTR, guiVmPort );
	}
	
	public static int getAlarmManager() {
		return getPort( alarmManagerSTR, alarmManager );
	}
	
	public static int getEventManager() {
		return getPort( eventManagerSTR, eventManager );
	}
	
	public static int getManager() {
		return getPort( managerSTR, manager );
	}
	
	public static int getUserManager() {
		return getPort( userManagerSTR, userManager );
	}
	
	public static int getConfigManager() {
		return getPort( configManagerSTR, configManager );
	}
	
	public static int getNodePort() {
		return getPort( nodePortSTR, nodePort );
	}
	
	public static int getServerPort() {
		return getPort( serverPortSTR, serverPort );
	}
	public static int getAlarmServerRmi() {
		return getPort( alarmServerRmiSTR, alarmServerRmi );
	}
	
	public static int getAlarmServerDutp() {
		return getPort( alarmServerDutpSTR, alarmServerDutp);
	}

	public static int getRemoteFileServer() {
		return getPort( remoteFileServerSTR, remoteFileServer);
	}
	
	public static int getRemoteFileBrowser() {
		return getPort( remoteFileBrowserSTR, remoteFileBrowser);
	}
	public static int getDatabaseManager() {
		return getPort( databaseManagerSTR,databaseManager );
	}
	
	public static int getAdventNetListener() {
		return getPort( adventNetListenerSTR,adventNetListenerPort );
	}
	
	public static int getAdventNetTrapSender() {
		return getPort( adventNetTrapSenderSTR,adventNetTrapSenderPort );
	}
	
	
	public static int getPortRangeEnd() {
		
		// Reads server.port.range.end with the current window size as fallback and stores the
		// result, so later getPortRange calls rotate over that many ports; a value of 0 would make
		// the next getPortRange modulo throw ArithmeticException.
		portRangeEnd = getPort( portRangeEndSTR, portRangeEnd );
		return portRangeEnd;
	}
	
	public static int getPortRange() {
		// The base is parsed directly rather than through getPort, so an unset property is not
		// written back; Integer.parseInt(null) throws and the catch falls back to 2065.
		if (portRange == -1)
			try{
				portRange = Integer.parseInt(System.getProperty(portRangeSTR));
			} catch (Exception e) {
				portRange = portRangeDefault; //  in case of error the range is getting default.
			}
			
		
		// Advances the offset modulo the window size. With the base 2065 and window 2, successive
		// calls return 2065, 2066, 2065 and so on.
		portRangePointer = (portRangePointer + 1) % (portRangeEnd);
		int portToReturn = portRange+portRangePointer;
		if (myLogger.isLoggable(Level.FINER)) myLogger.finer(new StringBuilder("Return port '").append(portToReturn).append("' from portrange.").toString());
		return portToReturn;
	}
	
	/**
	 * Returns the parsed property when it is set and non-empty. When it is null or empty, it logs,
	 * records the default as the property text and returns the default. When parsing fails, for
	 * example on a value of abc, it logs and returns the default without changing the property, so
	 * the bad text stays and each later call fails the same way.
	 */
	private static int getPort(String key,int defaultValue) {
		try{
			if ( System.getProperty(key) != null && System.getProperty(key).length() > 0 ){
		 		return Integer.parseInt(System.getProperty(key));
		 	} else {
		 		if (myLogger.isLoggable(Level.FINER)) myLogger.finer(new StringBuilder("Info - Unable to read property '").append(key).append( "' returning default value '" ).append(defaultValue).append("'").toString());
		 		System.setProperty(key,new StringBuilder().append(defaultValue).toString());
		 		return defaultValue;
		 	}
		} catch (Exception e) {
			if (myLogger.isLoggable(Level.FINER)) myLogger.finer(new StringBuilder("Exception while reading property '").append(key).append("' :").append(e).toString());
	 		
	 		return defaultValue;
		}
	}

	/**
	 * Prints one line per property name: the resolved port, FREE or -BUSY-, and the name. Any
	 * exception for one name prints the name and a stack trace and moves on to the next.
	 */
	private static void outPut(Iterator myIterator) {
		while (myIterator.hasNext()) {
			Object obj =  myIterator.next();
			try {
				String key = obj.toString();
				int defaultValue = defaultPorts.get(obj).intValue() ;
				
				// Resolving through getPort also stores defaults as system properties, as a side
				// effect of the check.
				int port = getPort(key,defaultValue);
				if ( isPortInUse(port)) {
					System.out.println( new StringBuilder().append(port).append("\t -BUSY- \t").append( obj ).toString());
				} else 
					System.out.println( new StringBuilder().append(port).append("\t FREE   \t").append( obj ).toString());
				
			} catch( Exception e) {
				System.out.println( new StringBuilder().append("obj = ").append(obj.toString()).toString() );
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Takes one group name, matched without regard to case. A missing or empty argument prints the
	 * usage line, while an unrecognised non-empty one prints nothing.
	 */
	public static void main (String args[] ) {
		Iterator myIterator;
		
		if ( args != null && args.length >0 && args[0].length() > 0) {
			if ( "SERVER".equalsIgnoreCase(args[0]))	{
				myIterator = serverList.values().iterator();
				outPut(myIterator);			
				
			} else if ("MANAGER".equalsIgnoreCase(args[0])) {
				myIterator = managerList.values().iterator();
				outPut(myIterator);
			} else if ("GUI".equalsIgnoreCase(args[0])) {
				myIterator = guiList.values().iterator();
				outPut(myIterator);
			} else if ("ALARM".equalsIgnoreCase(args[0])) {
				myIterator = alarmList.values().iterator();
				outPut(myIterator);
			} else if ("CLI".equalsIgnoreCase(args[0])){
				myIterator = cliList.values().iterator();
				outPut(myIterator);				
			}
		} else 
			System.out.println("Usage: SERVER/MANAGER/GUI/ALARM/CLI");
	}
	
	/**
	 * This method indicates whether or not this portNumber is in use. 
	 * 
	 * @param portNumber :  int with the portNumber to check
	 * @return	boolean : True if the portNumber is in use.
	 */
	public static boolean isPortInUse(int portNumber) {
		// The testSocket that will be used
		ServerSocket testSocket = null;

		// Creating a testSocket on that portNumber
		try {
			// Binding without an address listens on all local interfaces; any IOException,
			// including one caused by lacking permission for the port, leaves testSocket null and
			// is reported as in use. Port 0 binds any free port and so is reported free, and a
			// number outside 0 to 65535 throws IllegalArgumentException, which is not caught here.
			testSocket = new ServerSocket(portNumber);
		} catch (java.io.IOException e) {
			// An Exception was thrown... Port in use
		}

		// Return  
		if ( testSocket == null )
			return true;
		else
			// Closing the testSocket
			try {
				// The bind succeeded, so the socket is closed at once to release the port before
				// reporting it free; a failure to close is ignored.
				testSocket.close();
			} catch (IOException e) {
				
			}		
		return false;
	}
}
