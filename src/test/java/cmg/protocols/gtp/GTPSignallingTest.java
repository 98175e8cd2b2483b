/*
 * Feeds hand-built GTP' headers to EchoRequest and GTPNodeAliveRequest through getInstance, then
 * checks the decoded fields and the reply bytes that encodeResponse builds from them. A header
 * whose version isn't accepted, or a body that breaks a message's rules, must make getInstance
 * throw GTPValidationException. getSignallingVersionError must still build a reply from the raw
 * bytes of such a header.
 */
package cmg.protocols.gtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cmg.logging.LoggerFactory;
import cmg.protocols.gtp.requests.AbstractGTPSignallingRequest;
import cmg.protocols.gtp.requests.EchoRequest;
import cmg.protocols.gtp.requests.GTPNodeAliveRequest;
import cmg.protocols.gtp.requests.GTPSignallingRequest;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.Test;

/** Job 1: GTP' Echo, Node Alive and the version error, answered as an add-on answers them. */
public class GTPSignallingTest {
	private final Logger log = LoggerFactory.createLogger("module.GTP test");

	/**
	 * Narrows each int to a byte, so protocol values above 127 such as 251 can be written as they
	 * appear in the tables.
	 */
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	@Test
	public void echoNodeAliveAndVersionErrorAreAnswered() throws Exception {
		// Six-byte header with first byte 0x0F, message type 1, body length 0 and sequence number
		// 0x1234.
		GTPSignallingRequest echo = (GTPSignallingRequest) new EchoRequest(log)
				.getInstance(bytes(0x0F, 1, 0, 0, 0x12, 0x34));
		byte[] reply = echo.encodeResponse(Collections.<String, Object>singletonMap("RestartCounter", 7));
		// The reply keeps sequence 0x1234 and has message type 2 and body length 2 for the two
		// bytes 14 and 7, the last being the RestartCounter value passed in.
		assertArrayEquals(bytes(0x0F, 2, 0, 2, 0x12, 0x34, 14, 7), reply);

		// Body length 7 covers element type 251, its two-byte length 4 and the four address bytes;
		// the sequence number is 9.
		GTPSignallingRequest alive = (GTPSignallingRequest) new GTPNodeAliveRequest(log)
				.getInstance(bytes(0x0F, 4, 0, 7, 0, 9, 251, 0, 4, 127, 0, 0, 1));
		Map<String, String> fields = alive.getRequestMap();
		assertEquals("127.0.0.1", fields.get("GTPIPV4Address"));
		assertEquals("9", fields.get("GTPHeaderSequenceNumber"));
		assertArrayEquals(bytes(0x0F, 5, 0, 0, 0, 9), alive.encodeResponse(Collections.<String, Object>emptyMap()));

		// Only the first byte differs from an accepted header: 0x2F has 1 in its top three bits
		// where 0x0F has 0.
		byte[] version1 = bytes(0x2F, 1, 0, 0, 0, 5);
		try {
			new EchoRequest(log).getInstance(version1);
			fail("a version 1 header was accepted");
		} catch (GTPValidationException e) {
			assertEquals(GTPConstants.GTPCauseCode_VersionNotSupported_Desc, e.getErrorAttribute());
		}
		// The version error echoes sequence number 5 with message type 3 and an empty body.
		assertArrayEquals(bytes(0x0F, 3, 0, 0, 0, 5), AbstractGTPSignallingRequest.getSignallingVersionError(version1));
	}

	@Test
	public void requestsBreakingTheirRulesAreRefused() throws Exception {
		int[][] bad = {
				{0x0F, 1, 0, 2, 0, 1},                           // echo request with a body length
				{0x0F, 9, 0, 0, 0, 1},                           // unknown message type
				{0x0F, 4, 0, 7, 0, 1, 250, 0, 4, 127, 0, 0, 1},  // node alive with a wrong IE type
				{0x0F, 4, 0, 7, 0, 1, 251, 0, 4, 0, 0, 0, 0},    // node alive with address 0.0.0.0
		};
		for (int i = 0; i < bad.length; i++) {
			try {
				// Six bytes means a header with no body, so those cases go to the echo decoder and
				// the longer ones to the node-alive decoder.
				if (bad[i].length == 6) new EchoRequest(log).getInstance(bytes(bad[i]));
				else new GTPNodeAliveRequest(log).getInstance(bytes(bad[i]));
				fail("case " + i + " was accepted");
			} catch (GTPValidationException expected) {
			}
		}
	}
}
