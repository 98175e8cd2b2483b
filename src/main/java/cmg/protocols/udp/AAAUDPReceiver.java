/*
 * Runs up to two AAARequestListener threads, one for the access port and one for the accounting
 * port, both feeding one shared bounded queue that callers read through getQueue. When the two
 * ports are equal, only the accounting listener is created and its socket serves both roles.
 * initialise must be called before the queue or the sockets are used.
 */
package cmg.protocols.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Main holder for a UDP Socket for receiving packets from AAA-clients (only RADIUS).
 * 
 */
public class AAAUDPReceiver {
    private final static int REC_BUF_SIZE = 2096;

    private BlockingQueue<DatagramPacket> queue;
    private int accessPort, accountingPort;
    /**
     * Default queue capacity; the constructor argument replaces it.
     */
    private int maxQueueSize = 10000;
    private int timeout, bufferSize;
    private AAARequestListener access, accounting;

    private Logger myLogger;

    public AAAUDPReceiver(int accessPort, int accountingPort, Logger logger) {
        this(accessPort, accountingPort, 100, REC_BUF_SIZE, 10000, logger);
    }

    public AAAUDPReceiver(int accessPort, int accountingPort, int socketTimeout, int bufferSize, int maxQueueSize, Logger logger) {
        this.myLogger = logger;

        this.accessPort = accessPort;
        this.accountingPort = accountingPort;
        this.maxQueueSize = maxQueueSize;
        this.timeout = socketTimeout;
        this.bufferSize = bufferSize;
    }

    public void initialise() throws Exception {
        // This capacity bounds the one queue that both listeners share; once it is full, each
        // listener drops new datagrams.
        queue = new LinkedBlockingQueue<DatagramPacket>(maxQueueSize);
        if (accessPort != accountingPort && accessPort != 0) {
            access = new AAARequestListener(accessPort, queue, timeout, bufferSize, maxQueueSize, myLogger);
            try {
                access.initialise();
                access.start();
            } catch (Exception e) {
                // The original exception is replaced by a port-in-use message, whatever the actual
                // failure was.
                throw new Exception("Port number " + accessPort + " is already in use");
            }
        }

        if (accountingPort != 0) {
            accounting = new AAARequestListener(accountingPort, queue, timeout, bufferSize, maxQueueSize, myLogger);
            try {
                accounting.initialise();
                accounting.start();
            } catch (Exception e) {
                if (access != null) {
                    // Stops the access listener that is already running, so a failed initialise
                    // leaves no receiver thread behind.
                    access.stop();
                }

                throw new Exception("Port number " + accountingPort + " is already in use");
            }

        }
    }

    /**
     * @return the queue
     */
    public BlockingQueue<DatagramPacket> getQueue() {
        return queue;
    }

    public long getQueueSize() {
        return queue.size();
    }

    public void stop() {
        // a listener is absent when its port is 0
        if (accessPort != accountingPort && access != null) {
            access.stop();
        }
        if (accounting != null) {
            accounting.stop();
        }
    }

    public DatagramSocket getAccessSocket() {
        // with equal ports the accounting listener serves both
        if (accessPort == accountingPort) {
            return accounting.getSocket();
        }
        return access.getSocket();
    }

    public DatagramSocket getAccountingSocket() {
        // Served by the accounting listener, which exists whenever the accounting port is
        // non-zero.
        return accounting.getSocket();
    }
}
