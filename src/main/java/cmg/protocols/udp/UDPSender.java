package cmg.protocols.udp;

import cmg.logging.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends datagrams through a socket supplied by the caller. This class never binds or closes that
 * socket.
 */
public class UDPSender {
    private static final String LOGGER_NAMESPACE = "module.Communication.UDP";

    private DatagramSocket sendSocket;

    private Logger myLogger;

    public UDPSender(DatagramSocket sendSocket) {
        this.myLogger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
        this.sendSocket = sendSocket;
    }

    /**
     * Send a UDP packet to a specific destination host.
     *
     * @param host
     *            The destination host.
     * @param port
     *            The UDP port.
     * @param data
     *            The packet data.
     * @throws IOException
     *             If the packet could not be sent.
     */
    public final void sendPacket(InetAddress host, int port, byte[] data) throws IOException {
        // The whole array is sent as a single datagram.
        DatagramPacket out = new DatagramPacket(data, data.length, host, port);

        if (myLogger.isLoggable(Level.FINER)) {
            myLogger.finer("Sending packet to destination : " + host.getHostAddress() + ':' + port);
        }
        sendSocket.send(out);
    }

    @Override
    public String toString() {
        // Covers a socket that was never supplied and one that is not yet bound.
        if (sendSocket != null) {
            if (sendSocket.isBound()) {
                return "UDPSender bound to : " + sendSocket.getLocalAddress().getHostAddress()
                        + ":" + sendSocket.getLocalPort();
            } else {
                return getClass().getName() + " unbound socket.";
            }
        } else {
            return "Not fully initialized.";
        }
    }
}
