/*
 * Handles a GTP node-alive request. The inherited header and packet parsers supply the incoming
 * elements, validateRequest checks each one against fixed constants, and getResponseHeader turns
 * the received header into a node-alive response header. The getInstance methods act as factories:
 * each builds a fresh request that shares this object's logger and fills it through
 * prepareInstance, so one prototype serves many inputs. getRequestMap flattens the parsed elements
 * into name/value strings.
 */
package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPUtil;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.IllegalTypeFormatException;
import cmg.protocols.gtp.gtpattributes.GTPElement;
import cmg.protocols.gtp.gtpattributes.GTPHeaderLength;
import cmg.protocols.gtp.gtpattributes.GTPHeaderMessageType;
import cmg.protocols.gtp.gtpattributes.GTPHeaderSequenceNumber;
import cmg.protocols.gtp.gtpattributes.GTPNodeAliveIE;
import cmg.protocols.gtp.gtpattributes.GTPNodeAliveIPAddress;
import cmg.protocols.gtp.packets.GTPHeaderPacket;
import cmg.protocols.gtp.packets.GTPNodeAlivePacket;
import cmg.services.mapevent.MapEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GTPNodeAliveRequest extends AbstractGTPSignallingRequest {

    /**
     * Pairs a plain GTP header parser with the node-alive body parser; validateRequest and
     * getRequestMap later read both.
     */
    public GTPNodeAliveRequest(Logger logger) {
        super("GTPNodeAliveRequest", logger);
        header = new GTPHeaderPacket();
        packet = new GTPNodeAlivePacket();

    }

    @Override
    protected int getHeaderLength() {
        return GTPConstants.GTPHeader_Length;
    }

    @Override
    protected int getRequestPacketLength() {
        return GTPConstants.GTPNodeAliveRequest_Length;
    }

    @Override
    protected int getResponsePacketLength() {
        return GTPConstants.GTPNodeAliveResponse_Length;
    }

    @Override
    protected byte[] getResponseHeader(Map<String, Object> parameters) {
        // Copies the received header byte by byte so the stored request header is left unchanged,
        // then overwrites the message type in byte 1 of the copy.
        byte[] headerArray = new byte[getHeaderBytes().length];
        for (int i = 0; i < getHeaderBytes().length; i++) {
            headerArray[i] = getHeaderBytes()[i];

        }
        headerArray[1] = GTPConstants.GTPHeaderMessageType_NodeAliveResponse;
        // Bytes 2 and 3 are set to zero, so whatever the request held there does not carry over
        // into the response.
        headerArray[2] = 0x00;
        headerArray[3] = 0x00;

        return headerArray;

    }

    @Override
    protected byte[] getResponsePacket(Map<String, Object> parameters) {
        return null;
    }

    @Override
    protected void validateRequest() throws GTPValidationException, IllegalTypeFormatException {

        List<GTPElement> incomingNodeAliveHeaderList = header
                .getIncomingRequest();
        List<GTPElement> incomingNodeAliveRequestList = packet
                .getIncomingRequest();
        // Header and body elements are merged so one pass checks both; an element whose attribute
        // matches none of the branches below is accepted without any check.
        List<GTPElement> incomingNodeAliveList = new ArrayList<GTPElement>();

        incomingNodeAliveList.addAll(incomingNodeAliveHeaderList);
        incomingNodeAliveList.addAll(incomingNodeAliveRequestList);

        for (GTPElement currentElement : incomingNodeAliveList) {
            if (currentElement.getAttribute() instanceof GTPHeaderMessageType) {
                if (currentElement.getIntValue() != GTPConstants.GTPHeaderMessageType_NodeAliveRequest) {
                    throw new GTPValidationException(currentElement.getAttribute().getName()
                            + "contains unexpected value");
                }

            } else if (currentElement.getAttribute() instanceof GTPHeaderLength) {
                if (currentElement.getIntValue() != GTPConstants.GTPNodeAliveRequest_Length) {
                    throw new GTPValidationException(currentElement.getAttribute().getName()
                            + "contains unexpected value");
                }
            } else if (currentElement.getAttribute() instanceof GTPHeaderSequenceNumber) {
                // The sequence number passes only when it lies inside the inclusive min..max
                // range.
                if (currentElement.getIntValue() < GTPConstants.GTPHeaderSequenceNumber_MinValue || currentElement.getIntValue() > GTPConstants.GTPHeaderSequenceNumber_MaxValue) {
                    throw new GTPValidationException(currentElement.getAttribute().getName()
                            + "contains unexpected value");
                }
            }
            else if (currentElement.getAttribute() instanceof GTPNodeAliveIE) {
                if (currentElement.getIntValue() != GTPConstants.GTPNodeAliveNodeAddressIE_Value) {
                    throw new GTPValidationException(currentElement.getAttribute().getName()
                            + "contains unexpected value");
                }
            } else if (currentElement.getAttribute() instanceof GTPNodeAliveIPAddress) {

                // An address longer than the configured length is rejected outright; a shorter or
                // equal one goes on to the zero check.
                int length = currentElement.getSize();
                if (length > GTPConstants.GTPNodeAliveIPAddress_Length) {

                    throw new GTPValidationException(currentElement.getAttribute().getName()
                            + "contains unexpected value");
                } else {
                    byte[] ipbytes = currentElement.getBytes();

                    // The address is rejected only when the zero count equals the configured
                    // length. If that length were 4, bytes 0,0,0,0 would give a count of 4 and be
                    // rejected, while 10,0,0,1 would give 2 and pass.
                    int zeroCount = 0;
                    for (int i = 0; i < ipbytes.length; i++) {
                        if (ipbytes[i] == 0) {
                            zeroCount++;
                        }

                    }
                    if (zeroCount == GTPConstants.GTPNodeAliveIPAddress_Length) {
                        throw new GTPValidationException(currentElement.getAttribute().getName()
                                + "contains unexpected value 0.0.0.0 ");
                    }

                }

            }

        }

        // Reached only when no element threw, so this line marks a fully accepted request.
        if (myLogger.isLoggable(Level.FINER)) {
            myLogger.finer("Received NodeAlive Request Validated Successfully ");
        }

    }

    @Override
    protected void validateResponse() throws GTPValidationException {
        // Performs no checks, so any response is accepted as it is.
        if (myLogger.isLoggable(Level.FINER)) {
            myLogger.finer("NodeAlive Response Validated Successfully ");
        }

    }

    @Override
    public GTPRequest getInstance(byte[] input) throws GTPValidationException {

        // Builds a new instance instead of filling this one, so this object stays reusable; a
        // GTPValidationException from prepareInstance reaches the caller.
        GTPNodeAliveRequest request = new GTPNodeAliveRequest(myLogger);

        request.prepareInstance(input);
        return request;
    }

    @Override
    public GTPRequest getInstance(MapEvent input) throws GTPValidationException {

        // Same as the byte-array factory, but fed from a MapEvent.
        GTPNodeAliveRequest request = new GTPNodeAliveRequest(myLogger);

        request.prepareInstance(input);
        return request;
    }

    @Override
    public Map<String, String> getRequestMap() {
        // Keys are attribute names, so a later element with the same name overwrites an earlier
        // one, and a body value replaces a header value of that name.
        Map<String, String> outputMap = new HashMap<String, String>();
        try {

            for (GTPElement element : header.getIncomingRequest()) {
                outputMap.put(element.getAttribute().getName(), String.valueOf(element.getIntValue()));
            }

            for (GTPElement element : packet.getIncomingRequest()) {
                if (element.getAttribute() instanceof GTPNodeAliveIPAddress) {
                    // The node address is turned into a string through GTPUtil rather than read as
                    // a single integer.
                    outputMap.put(element.getAttribute().getName(), GTPUtil.constructStringFromUnknownType(element));

                } else {
                    outputMap.put(element.getAttribute().getName(), String.valueOf(element.getIntValue()));
                }

            }

            return outputMap;
        } catch (Exception e) {
        }
        // Any exception while reading elements is swallowed, so the caller gets the entries added
        // before the failure, possibly an empty map.
        return outputMap;

    }

}
