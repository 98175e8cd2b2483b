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
 * Implementation of a Bounded BlockingQueue.
 * Utilizes two locks: one guarding the queue and one used for blocking
 * inserts while the queue is full.
 */
public class BoundedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

	/**
	 * The backing queue, guarded by mutex.
	 */
	private Queue<E> myQueue;

	/**
	 * An object used as the mutex for locking the queue
	 */
	private Object mutex;

	/**
	 * An object used as the mutex for blocking when inserting data.
	 */
	private Object insertMutex;

	/**
	 * The capacity of this queue. Once this queue has reached capacity it will
	 * essentially become locked
	 */
	private int myCapacity;

	/**
	 * Constructor.
	 */
	public BoundedBlockingQueue(int capacity) {
		this.mutex = new Object();
		this.insertMutex = new Object();
		this.myQueue = new LinkedList<E>();
		this.myCapacity = capacity;
	}

	@Override
	public int drainTo(Collection<? super E> collection) {
		int size;
		synchronized (this.mutex) {
			size = this.myQueue.size();
			collection.addAll(this.myQueue);

			this.myQueue.clear();
		}

		synchronized (this.insertMutex) {
			this.insertMutex.notifyAll();
		}

		return size;
	}

	@Override
	public int drainTo(Collection<? super E> collection, int maxElements) {
		int i = 0;

		synchronized (this.mutex) {
			while (i < maxElements && this.myQueue.size() > 0) {
				collection.add(this.myQueue.remove());
				i++;
			}
		}

		synchronized (this.insertMutex) {
			this.insertMutex.notifyAll();
		}
		return i;
	}

	/**
	 * Inserts the element if there is room; returns false immediately when
	 * the queue is full.
	 */
	@Override
	public boolean offer(E element) {
		// we are only inserting into the queue, thus we only need the one its lock
		synchronized (this.mutex) {
			if (this.myQueue.size() < this.myCapacity) {
				boolean result = this.myQueue.offer(element);
				this.mutex.notify();
				return result;
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean offer(E element, long timeout, TimeUnit unit)
			throws InterruptedException {
		synchronized (this.insertMutex) {
			if (this.myQueue.size() >= this.myCapacity) {
				unit.timedWait(this.insertMutex, timeout);
			}
			return this.offer(element);
		}
	}

	@Override
	public void put(E element) throws InterruptedException {
		synchronized (this.insertMutex) {
			while (!this.offer(element)) {
				this.insertMutex.wait();
			}
		}
	}

	@Override
	public int remainingCapacity() {
		synchronized (this.mutex) {
			return this.myCapacity - this.myQueue.size();
		}
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		E result;
		synchronized (this.mutex) {
			result = this.myQueue.poll();

			if (result == null) {
				unit.timedWait(this.mutex, timeout);
				result = this.myQueue.poll();
			}
		}
		synchronized (this.insertMutex) {
			this.insertMutex.notify();
		}

		return result;
	}

	/**
	 * Actually blocks until there is an object on this queue.
	 */
	@Override
	public E take() throws InterruptedException {
		E result = null;
		synchronized (this.mutex) {
			while ((result = this.myQueue.poll()) == null) {
				this.mutex.wait();
			}
		}
		synchronized (this.insertMutex) {
			this.insertMutex.notify();
		}

		return result;
	}

	@Override
	public E peek() {
		synchronized (this.mutex) {
			return this.myQueue.peek();
		}
	}

	@Override
	public E poll() {
		E result;
		synchronized (this.mutex) {
			result = this.myQueue.poll();
		}
		synchronized (this.insertMutex) {
			this.insertMutex.notify();
		}

		return result;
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
					BoundedBlockingQueue.this.remove(last);
				}
			};
		}
	}

	@Override
	public boolean remove(Object element) {
		boolean result;
		synchronized (this.mutex) {
			result = this.myQueue.remove(element);
		}

		if (result) {
			synchronized (this.insertMutex) {
				this.insertMutex.notify();
			}
		}

		return result;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean result;
		synchronized (this.mutex) {
			result = this.myQueue.removeAll(collection);
		}

		if (result) {
			synchronized (this.insertMutex) {
				this.insertMutex.notifyAll();
			}
		}

		return result;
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
