/*
 * Declares what a GTP request offers: factories that build a parsed instance from raw bytes or a
 * MapEvent, decoding of a peer's reply into name/value strings, and access to the input, output,
 * header and protocol bytes and packets.
 */
package cmg.protocols.gtp.requests;

import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.packets.GTPPacketBase;
import cmg.services.mapevent.MapEvent;

import java.util.Map;

public interface GTPRequest {

    GTPRequest getInstance(byte[] input) throws GTPValidationException;

    GTPRequest getInstance(MapEvent input) throws GTPValidationException;

    Map<String, String> decodeReceiverResponse(byte[] received) throws GTPValidationException;

    byte[] getInputPacket();

    byte[] getOutputPacket();

    byte[] getPacketProtocolBytes();

    byte[] getHeaderBytes();

    GTPPacketBase getHeaderPacket();

    GTPPacketBase getProtocolPacket();

    Map<String, String> getRequestMap();

    String getName();
}
