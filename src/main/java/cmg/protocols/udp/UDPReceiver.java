package cmg.protocols.udp;

import cmg.logging.LoggerFactory;
import cmg.services.ControlInterface;
import cmg.util.queue.BoundedBlockingQueue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holder for a UDP Socket receiving packets into a bounded queue.
 * 
 */
public class UDPReceiver implements ControlInterface, Runnable {
    private final static int REC_BUF_SIZE = 2096;

    private int port;
    private int timeout;
    private int bufferSize;

    private DatagramSocket radSocket;
    private BlockingQueue<DatagramPacket> queue;
    private int maxQueueSize = 10000;

    private static final String LOGGER_NAMESPACE = "module.Communication.UDP";
    
    private Logger myLogger;

    private volatile boolean shallStop = true;
    private volatile Thread localThread = null;
    private long discardedPackets = 0;
    private volatile int state = STOPPED;

	private static final String VIP_PROPERTY_KEY = "online.vip";

    public UDPReceiver(int port) {
        this(port, 100, REC_BUF_SIZE, 10000);
    }

    public UDPReceiver(int port, int socketTimeout, int bufferSize, int maxQueueSize) {
        this.port = port;
        this.timeout = socketTimeout;
        this.bufferSize = bufferSize;
        this.maxQueueSize = maxQueueSize;

        myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
    }

    /**
     * Initializes the {@link UDPReceiver}: creates the queue and opens the socket
     * @throws SocketException 
     */
    public void initialise() throws SocketException {
        // The queue is bounded, so once maxQueueSize packets are waiting, new ones are dropped in
        // run().
        queue = new BoundedBlockingQueue<DatagramPacket>(maxQueueSize);
        
        reloadConfig();
    }

    /**
     * Discards packets that are queued but not yet taken.
     */
    public void cleanup() {
    	queue.clear();
    }
    
	public void reloadConfig() throws SocketException {
		if (radSocket != null) {
			radSocket.close();
		}

		// If the online.vip system property is set, the socket binds to that address. An unknown
		// host falls back to letting the OS choose; other socket errors propagate.
		String vip = System.getProperty(VIP_PROPERTY_KEY);
		if (vip == null) {
			radSocket = new DatagramSocket(port);
		} else {
			try {
				radSocket = new DatagramSocket(port, InetAddress
						.getByName(vip));
			} catch (UnknownHostException e) {
				myLogger
						.warning("Failed to bind socket to VIP. Unknown host: '"
								+ vip + "' Fallback to IP chosen by OS.");
				radSocket = new DatagramSocket(port);
			}
		}
		// The timeout makes receive give up every timeout ms, so the loop regularly rechecks the
		// stop flag and the state. The default is 100 ms.
		radSocket.setSoTimeout(timeout); // do exit if no data is received
											// after waiting timeout ms
		if (myLogger.isLoggable(Level.FINER)) {
			myLogger.finer("UDPReceiver configured bound to "
					+ radSocket.getLocalAddress());
		}
	}

    private void handleState() {
        // suspended: reload the socket, then wait
        if (state == SUSPENDING) {
            try {
				reloadConfig();
			} catch (SocketException e) {
				if (myLogger.isLoggable(Level.FINER)) {
					myLogger.finer(e.getMessage());
				}
			} finally {
                // Moves on to 9 even if the reload fails, so the socket is reloaded only once per
                // suspend().
                state = SUSPENDED;
            }
        }

        if (state == SUSPENDED || state == PAUSED) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                if (myLogger.isLoggable(Level.FINER)) {
                    myLogger.finer(e.getMessage());
                }
            }
        }
    }

    @Override
    public void run() {

        while (shallStop == false) { // react to stop-signal at once

            // only receive while started
            if (state != RUNNING) {
                handleState();
                continue;
            }
            // A new buffer is needed for each datagram because the queued packet keeps its array;
            // reusing one would overwrite packets still in the queue.
            DatagramPacket in = new DatagramPacket(new byte[bufferSize], bufferSize);

            // continuously waits for a packet
            try {
                radSocket.receive(in);

                // check length of received data
                if (in.getLength() > 0) {
                    // Send to queue
                    if (queue.offer(in)) {
                        if (myLogger.isLoggable(Level.FINER)) {
                            myLogger.finer("Received a datagram from "
                                    + in.getAddress().getHostAddress() + ":" + in.getPort());
                        }
                    } else {
                        // offer does not block. When the queue is full this datagram is dropped
                        // and counted.
                        myLogger.warning("UDPReceiver reached the limit of the "
                                        + "maximum packets in the queue. One or more packets will be discarded.");
                        discardedPackets++;
                    }
                }

            } catch (IOException e) {
                // It's time to break and check if we should exit..
            }
        }

        // clear queue and close the socket when stopped or aborted
        if (state == STOPPING || state == ABORTED) {
            // Cleanup runs only after stop() or abort() has set state 7 or 3. The thread reference
            // is then cleared, so start() can launch a new thread.
            queue.clear();

            if (radSocket != null) {
                radSocket.close();
            }
            localThread = null;
        }
    }

    /**
     * Blocks until a packet is received
     * @return The packet, or null if interrupted
     */
    public DatagramPacket take() {
        // Callers must handle null, which is returned when the waiting thread is interrupted.
        try {
            return queue.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    public long getQueueSize() {
        return queue.size();
    }

    public DatagramSocket getSocket() {
        return radSocket;
    }

    @Override
	public void start() {
        if (localThread == null) {
            localThread = new Thread(this, "UDPReciever");
            shallStop = false;
            state = RUNNING;
            localThread.start();
        }
    }

    @Override
	public void stop() {
        Thread thread = localThread;
        state = STOPPING;
        shallStop = true;
        // Interrupting wakes the receiver thread if it is sleeping in handleState. There is none
        // before start() or once it has ended.
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
	public void suspend() {
        state = SUSPENDING;
    }

    @Override
	public void pause() {
        state = PAUSED;
    }

    @Override
	public void resume() {
        state = RUNNING;
    }

    @Override
	public void flush() {
        state = RUNNING;
    }

    @Override
	public void abort() {
        if (localThread != null) {
            localThread.interrupt();
            state = ABORTED;
            shallStop = true;
        }
    }

    @Override
	public boolean checkStateChange(int newState) {
        // Returns true only for a change to 4, and only from the initial state 0 or the stopped
        // state 7.
        if (state == STOPPED || state == STOPPING)
            if (newState == STARTING)
                return true;

        return false;
    }

    public BlockingQueue<DatagramPacket> getQueue() {
        return queue;
    }

}
