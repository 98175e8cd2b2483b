package cmg.services;

import cmg.services.performance.PerformanceDataException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

/** 
 * Remote interface related to collected statistics.
 */
public interface Hardware extends Remote
{
    /** Get statistics for hardware parameters ( CPU/RAM/DISK load ). */
    public long[][] getHardwareStatistics( Date time1, Date time2,
         String sServerName,String sMeasAreaName,String sItemName,boolean bAggregate, String sType )
                 throws RemoteException, PerformanceDataException;
    
    /** Get list of server names. */
    public Vector<String> getServerList( )
                 throws RemoteException, PerformanceDataException;                     
}
