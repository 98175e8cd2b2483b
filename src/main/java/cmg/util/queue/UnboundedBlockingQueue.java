/*
 * Provides an unbounded FIFO blocking queue: one private lock object guards a LinkedList, and
 * every read or change of that list happens while holding it. offer adds an element and wakes one
 * thread waiting in take or in the timed poll. put and the timed offer simply call offer, since
 * there is no capacity to wait for. take waits in a loop until an element appears, while the timed
 * poll waits at most once.
 */
package cmg.util.queue;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of an UnBounded BlockingQueue using Java 5 Concurrency
 *
 */
public class UnboundedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

	/**
	 * The backing queue, guarded by mutex.
	 */
	private Queue<E> myQueue;

	/**
	 * An object used as the mutex for locking the queue
	 */
	private Object mutex;

	/**
	 * Constructor.
	 */
	public UnboundedBlockingQueue() {
		this.mutex = new Object();
		this.myQueue = new LinkedList<E>();
	}

	@Override
	public int drainTo(Collection<? super E> collection) {
		synchronized (mutex) {
			int size = this.myQueue.size();
			collection.addAll(this.myQueue);

			this.myQueue.clear();

			return size;
		}
	}

	@Override
	public int drainTo(Collection<? super E> collection, int maxElements) {
		synchronized (mutex) {
			int i = 0;

			while (i < maxElements && this.myQueue.size() > 0) {
				collection.add(this.myQueue.remove());
				i++;
			}

			return i;
		}
	}

	@Override
	public boolean offer(E element) {
		// we are only inserting into the queue, thus we only need the one its lock
		synchronized (this.mutex) {
			boolean result = this.myQueue.offer(element);
			// One element was added, so waking a single waiter is enough; the woken thread
			// re-checks the list under the lock.
			this.mutex.notify();
			return result;
		}
	}

	@Override
	public boolean offer(E element, long timeout, TimeUnit unit)
			throws InterruptedException {
		// Never waits, because the list has no limit; timeout and unit are ignored.
		return this.offer(element);
	}

	@Override
	public void put(E element) throws InterruptedException {
		this.offer(element);
	}

	@Override
	public int remainingCapacity() {
		// Integer.MAX_VALUE is the BlockingQueue convention for a queue with no capacity limit.
		return Integer.MAX_VALUE;
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		synchronized (this.mutex) {
			E result = this.myQueue.poll();

			if (result == null) {
				// Waits once and releases the lock meanwhile. If another consumer takes the
				// element first or the wait ends early, the second poll returns null before the
				// full timeout. A timeout of zero or less does not wait at all.
				unit.timedWait(this.mutex, timeout);
				result = this.myQueue.poll();
			}

			return result;
		}
	}

	/**
	 * Actually blocks until there is an object on this queue.
	 */
	@Override
	public E take() throws InterruptedException {
		synchronized (this.mutex) {
			E result = null;

			// The loop re-checks after every wakeup, so a wakeup that finds nothing goes back to
			// waiting.
			while ((result = this.myQueue.poll()) == null) {
				this.mutex.wait();
			}

			return result;
		}
	}

	@Override
	public E peek() {
		synchronized (this.mutex) {
			return this.myQueue.peek();
		}
	}

	@Override
	public E poll() {
		synchronized (this.mutex) {
			return this.myQueue.poll();
		}
	}

	@Override
	public boolean contains(Object element) {
		synchronized (this.mutex) {
			return this.myQueue.contains(element);
		}
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		synchronized (this.mutex) {
			return this.myQueue.containsAll(collection);
		}
	}

	@Override
	public boolean isEmpty() {
		synchronized (this.mutex) {
			return this.myQueue.isEmpty();
		}
	}

	/**
	 * Walks a copy taken under the lock, so other threads may change the queue meanwhile; remove
	 * takes the element last returned from the queue.
	 */
	@Override
	public Iterator<E> iterator() {
		synchronized (this.mutex) {
			// The snapshot is built inside the lock, so copying cannot race with writers.
			final Iterator<E> copy = new ArrayList<E>(this.myQueue).iterator();
			return new Iterator<E>() {
				private E last;

				public boolean hasNext() {
					return copy.hasNext();
				}

				public E next() {
					return last = copy.next();
				}

				public void remove() {
					// Removes the first element equal to the last one returned, which may be a
					// different occurrence if the queue holds duplicates.
					UnboundedBlockingQueue.this.remove(last);
				}
			};
		}
	}

	@Override
	public boolean remove(Object element) {
		synchronized (this.mutex) {
			return this.myQueue.remove(element);
		}
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		synchronized (this.mutex) {
			return this.myQueue.removeAll(collection);
		}
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		synchronized (this.mutex) {
			return this.myQueue.retainAll(collection);
		}
	}

	@Override
	public int size() {
		synchronized (this.mutex) {
			return this.myQueue.size();
		}
	}

	@Override
	public Object[] toArray() {
		synchronized (this.mutex) {
			return this.myQueue.toArray();
		}
	}

	@Override
	public <T> T[] toArray(T[] array) {
		synchronized (this.mutex) {
			return this.myQueue.toArray(array);
		}
	}

}
