package cmg.services;

import cmg.mgmt.notification.NotificationId;
import cmg.runtime.engine.activity.AbstractSynchronousActivity;
import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.transaction.Transaction;

import java.io.File;
import java.rmi.RemoteException;

/**
 * A test add-on (model type "Link") that talks to a network element: each transaction it processes
 * reports the element down (CONFIG_SYSTEM_FAILED from "&lt;configuration&gt;.&lt;system&gt;") while
 * var/down.&lt;system&gt; exists, up (CONFIG_SYSTEM_FAILED_CEASE) otherwise.
 */
public class LinkActivity extends AbstractSynchronousActivity {
	public LinkActivity() throws RemoteException {
		super();
	}

	protected void localInitialize() {
		initialize(1);
	}

	protected void localCleanup() {
	}

	protected ProcessingResults localProcess(Transaction transaction) {
		boolean down = new File(Services.getVarPath(), "down." + getSystem().getName()).exists();
		Services.notify(belongsTo() + "." + getSystem().getName(),
				down ? NotificationId.CONFIG_SYSTEM_FAILED : NotificationId.CONFIG_SYSTEM_FAILED_CEASE, down ? "link down" : "");
		return ProcessingResults.RESUME;
	}
}
