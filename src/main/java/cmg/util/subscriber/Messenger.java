package cmg.util.subscriber;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Messenger {
	private List<Subscriber> mySubscriberList;
	
	public Messenger() {
		mySubscriberList = new ArrayList<Subscriber>();
	}
	
	public synchronized void subscribe(Subscriber theSubscriber) {
		mySubscriberList.add(theSubscriber);
	}
	
	public synchronized void unsubscribe(Subscriber theSubscriber) {
		// Removes only the first equal entry; a subscriber added twice is still notified once.
		final int index = mySubscriberList.indexOf(theSubscriber); 
		if (index > -1) {
			mySubscriberList.remove(index);
		}
	}
	
	/**
	 * Runs under the instance lock over a copy of the list, so a subscriber that calls subscribe or
	 * unsubscribe from inside distribute changes the list from the next notification on.
	 */
	public synchronized void notifySubscribers(final Object theNotification) {
		for (Iterator<Subscriber> iterator = new ArrayList<Subscriber>(mySubscriberList).iterator(); iterator.hasNext(); ) {
			final Subscriber subscriber = iterator.next();
			subscriber.distribute(theNotification);
		}
	}
}
