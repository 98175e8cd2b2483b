/*
 * Gives the node tests an activity whose life cycle can be steered and seen from outside:
 * localInitialize checks a flag file before it creates the counter, activate and deactivate write
 * that counter, and localProcess hands every transaction on with RESUME.
 */
package cmg.services;

import cmg.runtime.engine.activity.AbstractSynchronousActivity;
import cmg.runtime.engine.activity.ActivitySetupException;
import cmg.runtime.engine.activity.ControllableActivity;
import cmg.runtime.engine.processing.ProcessingResults;
import cmg.runtime.engine.transaction.Transaction;
import cmg.services.counter.Counter;
import cmg.services.counter.CounterHandler;

import java.io.File;
import java.rmi.RemoteException;

/**
 * A test add-on (model type "Probe"): its initialize fails while var/fail.&lt;system&gt; exists, and
 * its counter &lt;system&gt;.active is 1 between activate and deactivate.
 */
public class ProbeActivity extends AbstractSynchronousActivity implements ControllableActivity {
	private Counter active;

	public ProbeActivity() throws RemoteException {
		super();
	}

	protected void localInitialize() throws ActivitySetupException {
		// The flag is looked up on every initialize, so deleting the file lets a later start of
		// the same configuration succeed.
		if (new File(Services.getVarPath(), "fail." + getSystem().getName()).exists())
			throw new ActivitySetupException("told to fail");
		initialize(1);
		active = CounterHandler.getInstance().createCounter(belongsTo(), getSystem().getName() + ".active",
				Long.class, 1, 4, false);
	}

	protected void localCleanup() {
	}

	public void activate() {
		active.setValue(1);
	}

	public void deactivate() {
		// The counter is only created once localInitialize gets past the flag check, so after a
		// refused initialize this finds it null.
		if (active != null) active.setValue(0);
	}

	protected ProcessingResults localProcess(Transaction transaction) {
		return ProcessingResults.RESUME;
	}
}
