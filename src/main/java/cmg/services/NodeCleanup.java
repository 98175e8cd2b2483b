/*
 * Runs as its own thread to look up one node by name, fetch its SystemComponent and call
 * terminate(false) on it, logging at FINER before and after. setNodeName must be called before
 * start(), because run() reads the name set there; every Exception is caught and only logged.
 */
package cmg.services;

import java.util.logging.Logger;

/**
 * This thread looks up a Node by name and terminates its SystemComponent.
 * 
 */
public class NodeCleanup extends Thread {
	/**
	 * Stays empty until setNodeName is called; run() passes it straight to Services.getNode.
	 */
	private String nodeName = "";
	private Logger myLogger;

	public NodeCleanup(String name, Logger theLogger) {
		super(name);
		this.myLogger = theLogger;

	}

	/**
	 * Call to cleanup the Node
	 * 
	 */
	public void run() {
		myLogger.finer(new StringBuilder("Starting NodeCleanup on Node: ")
				.append(this.nodeName).toString());
		try {
			Node theNode = Services.getNode(this.nodeName);
			SystemComponent theSystemComponent = theNode.getSystemComponent();
			theSystemComponent.terminate(false);
		} catch (PermissionException pe) {
			myLogger.finer(new StringBuilder("PermissionException "
					+ "when trying to run NodeCleanup on Node: ").append(
					this.nodeName).append(". Message = ").append(
					pe.getMessage()).toString());
		} catch (ServiceNotAvailableException se) {
			myLogger.finer(new StringBuilder("The Manager is not available or the node ").append(this.nodeName).append(" is already terminated.").toString());
		} catch (NullPointerException ne){
			// Reached when the lookup or getSystemComponent returns null, since the next call on
			// that null value throws; it is logged like an unavailable service.
			myLogger.finer(new StringBuilder("The Manager is not available or the node ").append(this.nodeName).append(" is already terminated.").toString());
		} catch (Exception ex) {
			myLogger.finer(new StringBuilder("Exception "
					+ "when trying to run NodeCleanup on Node: ").append(
					this.nodeName).append(". ").append(ex.getClass()).append(
					". Message = ").append(ex.getMessage()).toString());
		}
		myLogger.finer(new StringBuilder("Finished NodeCleanup on Node: ")
				.append(this.nodeName).toString());
	}

	public void setNodeName(String name) {
		this.nodeName = name;
	}

}
