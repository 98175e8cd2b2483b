package cmg.logging.handlers;

import cmg.logging.LoggerFactory;
import cmg.logging.records.NullLogRecord;
import cmg.util.queue.BoundedBlockingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * 
 * This class is used for dispatching a handler as asynchronous handler.<br>
 * 
 */
public class BufferHandler extends Handler implements Runnable {

	/**
	 * The namespace for Buffer Handler logger.
	 */
	private static final String LOGGER_NAMESPACE =
		"module.Logging.Asynchronous Handler";
	/**
	 * Logger object
	 */
	public static Logger myLogger = LoggerFactory
		.createLogger( LOGGER_NAMESPACE );
	/**
	 * Bounded queue to store log records.
	 */
	private BlockingQueue< LogRecord > queuedRecords;
	/**
	 * This handler will actually process the records and publish the log record.
	 */
	private Handler handler;
	/**
	 * Control variable to decide whether to shutdown thread.
	 */
	private volatile boolean shallRun;
	/**
	 * The mutex to prevened race condition.
	 */
	private final Object mutex = new Object(  );
	/**
	 * The main thread of buffer.
	 */
	private Thread bufferThread;
	/**
	 * Control variable to decide whether we can publish record to the list.
	 */
	private volatile boolean canPublish;
	/**
	 * Dummy record to be used to shutdown the handler.
	 */
	private static final NullLogRecord INTERRUPT_RECORD =
		new NullLogRecord(  );
	/**
	 * The lock to protect race condition.
	 */
	Lock lock = new ReentrantLock(  );

	/**
	 * This instantiates a new object of BufferHandler given a
	 * {@link java.util.logging.Handler Handler}. It also starts the thread
	 * which will actually process the list of
	 * {@link java.util.logging.LogRecord LogRecord} objects.
	 * 
	 * @param handler
	 *          Handler to be used to process the messages.
	 * @param maxSize
	 *          The maximum size upto which the buffer should go.
	 */
	public BufferHandler( final Handler handler, final int maxSize ) {
		// put() on this bounded queue makes publishers wait once maxSize records are pending, so a
		// slow handler slows callers instead of growing memory.
		this.handler = handler;
		queuedRecords = new BoundedBlockingQueue<LogRecord>(maxSize);
		shallRun = true;
		canPublish = true;
		// The consumer thread runs from here on; with a null handler, each record ends in the
		// logged RuntimeException path.
		bufferThread = new Thread( this, "BufferHandler" );
		bufferThread.start(  );
	}

	/**
	 * Get the handler currently is used to process each record.
	 * 
	 * @return The handler currenlty used.
	 */
	public Handler getHandler( ) {
		return handler;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
	 */
	@Override	  
	public void publish( LogRecord logRecord ) {
		try {
			if ( canPublish ) {
				// Waits while the queue is full; if the wait is interrupted, this record is
				// dropped.
				queuedRecords.put(logRecord);
			}
		}
		catch ( InterruptedException e ) {
			/*
			 * We don't care.
			 */
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.logging.Handler#flush()
	 */
	@Override
	public void flush( ) {
		/*
		 * Do nothing.
		 */
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.logging.Handler#close()
	 */
	@Override
	public void close( ) throws SecurityException {
		// Cleared first so later publish calls stop queuing records behind the shutdown sentinel.
		canPublish = false;
		// A second close returns at once instead of waiting for a notify that never comes.
		synchronized ( mutex ) {
			if ( shallRun ) {
				// Cleared while mutex is held, so run() can leave its loop and reach its notify
				// only after this thread waits.
				shallRun = false;
				try {
					// The sentinel wakes the consumer blocked in take(). It is offered, not put:
					// when the queue is full the consumer is not in take() and sees shallRun after
					// its record, while a put could wait here, mutex held, for room that the
					// stopping consumer never makes. run() needs mutex to notify, so the notify
					// cannot come before wait() releases it.
					queuedRecords.offer(INTERRUPT_RECORD);
					// Returns once run() has drained the queue and closed the wrapped handler; an
					// interrupt ends the wait early.
					mutex.wait(  );
				}
				catch ( InterruptedException e ) {
					/*
					 * As we need the thread to finish we intentionally let this be.
					 */
				}
			}
		}
	}

	/*
	 * Private method that will be used to close Handler.
	 */
	private void removeHandler( ) {
		if ( handler != null ) {
			handler.close(  );
		}
		handler = null;
	}

	/**
	 * Update the handler with a new one given. It guarantees that the handler
	 * gets updated in a synchronized fashion.<br>
	 * The previous handler is closed and publishing is enabled again, unless this
	 * handler has been closed.
	 * 
	 * @param handler
	 *          New handler to be used instead of previous one.
	 */
	public void updateHandler( final Handler handler ) {
		// Holding lock keeps run() from publishing to the old handler while it is closed and
		// replaced.
		lock.lock(  );
		try {
			removeHandler(  );
		}
		finally {
			// The new handler takes over and run() goes on also when closing the old one threw.
			this.handler = handler;
			lock.unlock(  );
		}
		// After close() no consumer runs, so records queued then would fill the queue and block
		// every publish.
		canPublish = shallRun;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run( ) {
		// Records whether this thread still holds lock, so finally unlocks only when publish threw
		// before the normal unlock.
		boolean lockSetByMe = false;

		do {
			LogRecord record = null;
			try {
				record = queuedRecords.take(  );
				// Compared by reference, so only the INTERRUPT_RECORD instance is skipped.
				if ( record != INTERRUPT_RECORD ) {
					lock.lock(  );	
					lockSetByMe = true;
					if ( getFilter(  ) != null ) {
						if ( getFilter(  ).isLoggable( record ) )
							handler.publish( record );	
					}
					else {
						handler.publish( record );
					}	
					lock.unlock(  );
					lockSetByMe = false;
				}
			}
			catch ( InterruptedException ie ) {
				/*
				 * We don't care.
				 */
			} catch (RuntimeException re){
				//special handling to take care of any runtime exception
				//serious!. Maybe we are causing a resource leak in doing so
				StackTraceElement[] trace = re.getStackTrace();
				// Unchecked exceptions from the handler are logged and the loop goes on, so one
				// bad record does not end the consumer thread.
				StringBuffer traceText = new StringBuffer(  );
				traceText.append(re.toString()).append("\n");
				for (int i=0; i < trace.length; i++)
		          traceText.append(trace[i].toString()).append("\n");					
				myLogger.severe( "An unchecked exception occurred: "+traceText.toString() );
			}finally{
				//release lock
				if (lockSetByMe) {
					lockSetByMe = false;
					lock.unlock(  );
				}
			}

		}
		while ( shallRun );

		// Records still queued behind the sentinel are published here before the wrapped handler
		// is closed. drainTo takes them under the queue's lock, so a publisher still putting can
		// not break the walk.
		try {
			if ( handler != null  ) {
				List< LogRecord > rest = new ArrayList< LogRecord >(  );
				queuedRecords.drainTo( rest );
				for ( LogRecord record : rest ) {
					if ( record != INTERRUPT_RECORD &&
							( getFilter(  ) == null || getFilter(  ).isLoggable( record ) ) ) {
						handler.publish( record );
					}
				}
				handler.close(  );
			}
		}
		finally {
			// Wakes the thread waiting in close(), also when the wrapped handler threw.
			synchronized( mutex ) {
				mutex.notify(  );
			}
		}

	}

}
