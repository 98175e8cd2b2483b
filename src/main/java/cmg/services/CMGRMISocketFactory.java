/*
 * RMI socket factory that makes plain server sockets and client sockets that wait at most 30
 * seconds to connect; activate installs it for the whole JVM.
 */
package cmg.services;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class CMGRMISocketFactory extends RMISocketFactory {	
	private final int CONNECT_TIMEOUT = 30000;
		
	public ServerSocket createServerSocket(int port) throws IOException 	{
			return new ServerSocket(port);
	}		
		
	public Socket createSocket(String host, int port) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		return s;
	}
	
	public static void activate() throws Exception {
		try	{
			// RMISocketFactory.setSocketFactory can be set only once per JVM; a second call throws
			// IOException, which is reported below.
			RMISocketFactory.setSocketFactory(new CMGRMISocketFactory());

		} catch (NumberFormatException nfe) {
			throw new Exception("The system property cmg.rmi.port must be set to an integer: " + nfe);
		} catch(IOException ie) {
			throw new Exception("Unable to activate CMG RMI socket factory: " + ie);
		}
	}
}
