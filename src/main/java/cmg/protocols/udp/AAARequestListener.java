/*
 * Receives UDP datagrams on one port in its own thread and puts each non-empty one into a shared
 * BlockingQueue for other code to take. run loops until shallStop is set. It receives only while
 * the state is RUNNING and otherwise calls handleState, which reopens the socket after a suspend
 * and sleeps while suspended or paused. The control methods only change the volatile state and
 * stop flag, which the loop sees within one socket timeout. initialise must run before start,
 * because run reads the socket that reloadConfig opens.
 */
package cmg.protocols.udp;

import cmg.services.ControlInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AAARequestListener implements ControlInterface, Runnable {
    /**
     * Default buffer size in bytes; DatagramSocket.receive cuts a longer datagram to this length.
     */
    private final static int REC_BUF_SIZE = 2096;

    private int port;
    private int timeout;
    private int bufferSize;

    private DatagramSocket radSocket;
    private BlockingQueue<DatagramPacket> queue;

    private Logger myLogger;

    private volatile boolean shallStop = true;
    private volatile Thread localThread = null;
    /**
     * Counts datagrams dropped because the queue was full; only the receiver thread writes it.
     */
    private long discardedPackets = 0;
    private volatile int state = STOPPED;

    public AAARequestListener(int port, BlockingQueue<DatagramPacket> mainQueue, Logger logger) {
        // Defaults are a 100 ms socket timeout and a 2096-byte buffer; the queue's capacity is
        // whatever mainQueue was built with.
        this(port, mainQueue, 100, REC_BUF_SIZE, 10000, logger);
    }

    public AAARequestListener(int port, BlockingQueue<DatagramPacket> mainQueue, int socketTimeout, int bufferSize,
            int maxQueueSize, Logger logger) {
        this.port = port;
        this.timeout = socketTimeout;
        this.bufferSize = bufferSize;
        this.queue = mainQueue;
        this.myLogger = logger;
    }

    public void initialise() throws Exception {

        reloadConfig();
    }

    /**
     * Closes any previous socket before binding a new one, since a second socket on the same port
     * would fail to bind.
     */
    public void reloadConfig() throws Exception {
        if (radSocket != null) {
            radSocket.close();
        }

        radSocket = new DatagramSocket(port);
        radSocket.setSoTimeout(timeout); // do exit if no data is received
                                         // after waiting timeout ms
    }

    public void handleState() {
        // suspended: reload the socket, then wait
        if (state == SUSPENDING) {
            try {
                reloadConfig();
            } catch (Exception e) {
                if (myLogger.isLoggable(Level.FINER))
                    myLogger.finer("Unable to re-load configuration. Reason: " + e.getMessage());
            } finally {
                // Set in finally so that a failed reload still ends in SUSPENDED instead of
                // retrying on every pass of the loop.
                state = SUSPENDED;
            }
        }

        if (state == SUSPENDED || state == PAUSED) {
            try {
                // A short sleep keeps the loop from spinning while it is not receiving; the state
                // is checked again on the next pass.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                if (myLogger.isLoggable(Level.FINER))
                    myLogger.finer("Thread in " + AAARequestListener.class.getSimpleName()
                            + " interrupted. Reason: " + e.getMessage());
            }
        }
    }

    public void run() {

        while (shallStop == false) { // react to stop-signal at once

            // only receive while started
            if (state != RUNNING) {
                handleState();
                continue;
            }
            // Each datagram needs a fresh buffer because the packet object itself goes into the
            // queue; reusing one would overwrite data still waiting there.
            DatagramPacket in = new DatagramPacket(new byte[bufferSize], bufferSize);

            // continuously waits for a packet
            try {
                // Blocks for at most the socket timeout; a timeout throws SocketTimeoutException,
                // an IOException, so control returns to the flag check.
                radSocket.receive(in);

                // check length of received data
                if (in.getLength() > 0) {
                    // Send to queue
                    if (queue.offer(in)) {
                        if (myLogger.isLoggable(Level.FINER))
                            myLogger
                                    .finer("Received a datagram from " + in.getAddress().getHostAddress() + ":" + in.getPort());
                    } else {
                        // offer does not block, so when the queue is full this datagram is dropped
                        // and reception does not stall.
                        myLogger.finer("UDPReceiver reached the limit of the maximum packets in the queue. One or more packets will be discarded.");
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
     * @return the queue
     */
    public BlockingQueue<DatagramPacket> getQueue() {
        return queue;
    }

    public DatagramSocket getSocket() {
        return radSocket;
    }

    public void start() {
        // Only one receiver thread runs at a time; shallStop and state are set before the thread
        // starts so that its loop begins receiving at once.
        if (localThread == null) {
            localThread = new Thread(this, "UDPReciever");
            shallStop = false;
            state = RUNNING;
            localThread.start();
        }
    }

    public void stop() {
        // The thread leaves its loop within one socket timeout or sleep and then runs the cleanup
        // at the end of run.
        state = STOPPING;
        shallStop = true;
    }

    public void suspend() {
        state = SUSPENDING;
    }

    public void pause() {
        state = PAUSED;
    }

    public void resume() {
        state = RUNNING;
    }

    public void flush() {
        state = RUNNING;
    }

    public void abort() {
        if (localThread != null) {
            // Interrupting ends a sleep in handleState; abort does nothing when no thread has been
            // started.
            localThread.interrupt();
            state = ABORTED;
            shallStop = true;
        }
    }

    public boolean checkStateChange(int newState) {
        // Only a stopped or stopping listener may move to STARTING; every other change is refused.
        if (state == STOPPED || state == STOPPING) {
            if (newState == STARTING) {
                return true;
            }
        }

        return false;

    }

}
