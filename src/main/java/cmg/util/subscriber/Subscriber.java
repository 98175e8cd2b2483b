/*
 * Base for notification receivers: distribute hands a notification to the subclass's doNotify only
 * when every filter in the list matches it, so an empty list lets everything through.
 * Messenger.notifySubscribers calls distribute on each subscribed instance.
 */
package cmg.util.subscriber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Subscriber implements Serializable {

	private List<Filter> myFilterList;

	protected Subscriber() {
		myFilterList = new ArrayList<Filter>();
	}

	protected Subscriber(Filter theFilter) {
		myFilterList = new ArrayList<Filter>();
		if (theFilter != null) {
			myFilterList.add(theFilter);
		}
	}

	public void distribute(Object theNotification) {
		boolean shallNotify = true;
		for (Iterator<Filter> iterator = myFilterList.iterator(); iterator.hasNext(); ) {
			final Filter filter = iterator.next();
			// The non-short-circuit &= still runs each filter's match after an earlier one has
			// returned false.
			shallNotify &= filter.match(theNotification);
		}

		if (shallNotify) {
			doNotify(theNotification);
		}		
	}

	public abstract void doNotify(Object theNotification);

	public List  getFilterList() {
		return myFilterList;
	}
	
	public void updateFilterList(List<Filter> theFilterList) {
		myFilterList = theFilterList;
	}
}
