package cmg.services;

import cmg.runtime.congestion.event.CongestionLevelChangeEvent;
import cmg.runtime.congestion.event.TriggerLevelUpdateEvent;
import cmg.services.config.ActivityTesterConfiguration;
import cmg.services.config.Configuration;
import cmg.services.config.IllegalConfigurationException;
import cmg.services.counter.Counter;
import cmg.services.performance.MeterStatisticsHolder;
import cmg.services.trace.Trace;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

/**
 * The interface of the CMG Environment driver Node class.
 */
public interface ConfigurableNode extends Node {
	
	/**
	 * Get the current state of the given configuration.
	 * 
	 * @param configurationName the name of the configuration.
	 */
	public int getState(String configurationName) throws RemoteException, IllegalConfigurationException;
	
	/**
	 * Update the current configuration.
	 * 
	 * @param configurationName the name of the configuration.
	 * @param partial updates only the data changed (if later is referenced)
	 * @throws ServiceNotAvailableException thrown if the driver does not support this feature
	 */
	public void updateConfiguration(String configurationName, boolean partial, boolean failOnInvocation) throws RemoteException, IllegalConfigurationException, ServiceNotAvailableException, PermissionException;
	
	/**
	 * Set the current configuration.
	 */
	public void setConfiguration(String configurationName) throws RemoteException, IllegalConfigurationException, ServiceNotAvailableException, PermissionException;
	
	/**
	 * Remove a configuration.
	 * @param configurationName the configuration to remove
         * The configuration files of associated removed traffic will not be deleted
         * @see #removeConfiguration(String, boolean);
	 */
	public void removeConfiguration(String configurationName) 
	throws IllegalConfigurationException, IOException, RemoteException, PermissionException;

	/** 
	 * @param deleteConfigFiles if true, indicates that the configuration files of the associated traffic should be deleted
	 * @see #removeConfiguration(String)
	 */
	public void removeConfiguration(String configurationName, boolean deleteConfigFiles) 
	throws IllegalConfigurationException, IOException, RemoteException, PermissionException;
	
	/**
	 * Get a configuration.
	 * @return the configuration
	 */
	public Configuration getConfiguration(String configName)  throws RemoteException, IllegalConfigurationException;
			
	/**
	 * Get the current configurations.
	 */
	public Configuration[] getConfigurations() throws RemoteException;
	
	/**
	 * Starts a specific configuration.
	 */
	public void start(String configurationName) throws RemoteException, ServiceNotAvailableException, IllegalConfigurationException, PermissionException;
	
	/**
	 * Stops a specific configuration or everything.
	 * @param configurationName the name of the configuration to stop, if <CODE>*</CODE> stops all configurations.
	 * @param inParallel if configurations are stopped sequentially by default, set this to true to stop them in parallel.
	 * By forcing quick stopping in parallel, any unsaved measurement data will be lost.
	 * Especially useful when stopping all configurations as the measurements of the last configurations may otherwise not be saved in permanent storage.
	 */
	public void stop(String configurationName, boolean inParallel) throws RemoteException, IllegalConfigurationException, PermissionException;
	
	/**
	 * Stops all currently running configurations but does not expect removal of the entire Server, Server can later be restarted and reused.
	 * 
	 * @param inParallel if configurations are stopped sequentially by default, set this to true to stop them in parallel.
	 * By forcing quick stopping in parallel, any unsaved measurement data will be lost.
	 * Especially useful when stopping all configurations as the measurements of the last configurations may otherwise not be saved in permanent storage.
	 */
	public void stopAll(boolean inParallel) throws RemoteException, PermissionException;
	
	
	/**
	 * Pauses a specific configuration.
	 */
	public void pause(String configurationName) throws RemoteException, ServiceNotAvailableException, IllegalConfigurationException, PermissionException;
	
	/**
	 * Resumes a specific configuration.
	 */
	public void resume(String configurationName) throws RemoteException, ServiceNotAvailableException, IllegalConfigurationException, PermissionException;

	/**
	 * Returns a list of activity names, given by a configuration
	 * @param configName the name of the configuration.
	 * @return an array of activity names.
	 */
	public String[] getActivityNames(String configName) throws RemoteException;
	
	/**
	 * Gets an overview of activity counters for all activities running.
	 * @return a list of <CODE>Counter</CODE> with all available counters.
	 */
	public List<Counter> getCounters() throws RemoteException;

	/**
	 * Gets the meter statistics for the given configuration.
	 * @param configurationName the name of the configuration.
	 * @return a map (name of meter) of a map (type name of meter counter) of listeners of meter statistics. 
	 */
	public Map<String, Map<String, MeterStatisticsHolder>> getMetersByOwner(String configurationName) throws RemoteException;	

	/**
	 * Gets a trace for a running configuration.
	 * @param configurationName the name of the running configuration.
	 * @param filter a XSLT filter which may be used to filter out or filter in specific events to the log.
	 */
	public Trace getTrace(String configurationName, StreamSource filter) throws RemoteException;	

	/**
	 * Gets information about which is/was the most recent current congestion state for the given configuration.
	 * @param configurationName
	 * @return a <code>List&lt;CongestionLevelChangeEvent&gt;</code> object containing the most recently known congestion state
	 * @throws java.rmi.RemoteException
	 * @throws IllegalConfigurationException
	 */
	public List<CongestionLevelChangeEvent> getCurrentCongestionState(String configurationName) throws RemoteException, IllegalConfigurationException;

	/**
	 * Returns a list with all the active trigger levels and their associated network elements.
	 * @param configurationName the name of the running configuration.
	 * @return A List with the most recent level of each network element.
	 * @throws java.rmi.RemoteException
	 * @throws IllegalConfigurationException
	 */
	public List<TriggerLevelUpdateEvent> getActiveTriggerLevels(String configurationName) throws RemoteException, IllegalConfigurationException;
	
	/**
	 * Executes an Activity Tester Configuration       
     * @param configurationName the name of the running configuration.
	 * @param activityTesterConfiguration the Activity Tester Configuration to execute
	 */
	public void executeActivityTester(String configurationName, ActivityTesterConfiguration activityTesterConfiguration) throws RemoteException;
}
