/*
 * Exercises QMP messages inside GTP' Data Record Transfer packets from both ends, using one
 * prototype GTPDataTransferRequest built with a QMPPayloadHandler and shared by every test. The
 * helpers tlv, num and cat compose wire bytes by hand, and packet wraps QMP TLVs in the GTP'
 * header the tests expect. On the server path, getInstance with bytes gives a request that decode
 * turns into a MapEvent and encode answers from a reply MapEvent, while answer turns a
 * GTPValidationException into an error packet. On the client path, getInstance with a MapEvent
 * builds the request bytes through getInputPacket, and decodeReceiverResponse reads the bytes
 * answer returns, so client and server code meet in one test.
 */
package ericsson.services.mms.gtp.quota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cmg.logging.LoggerFactory;
import cmg.protocols.gtp.GTPConstants;
import cmg.protocols.gtp.GTPValidationException;
import cmg.protocols.gtp.requests.GTPDataRequest;
import cmg.protocols.gtp.requests.GTPDataTransferRequest;
import cmg.services.mapevent.MapEvent;
import cmg.services.mapevent.MapEventFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Jobs 2 and 3: QMP messages carried in GTP' Data Record Transfers, answered by a server add-on
 * and built and read back by a client add-on.
 */
public class QMPDataTransferTest {
	/**
	 * PROTO is the one prototype all tests draw requests from; its handler gets the logger before
	 * the request is built.
	 */
	private static final Logger LOG = LoggerFactory.createLogger("module.QMP test");
	private static final GTPDataTransferRequest PROTO;
	static {
		QMPPayloadHandler handler = new QMPPayloadHandler();
		handler.setLogger(LOG);
		PROTO = new GTPDataTransferRequest(handler, LOG);
	}

	/**
	 * Layout is a 2-byte code and a 2-byte length, each high byte first, then the value; write
	 * keeps only the low 8 bits of each int, so a length above 65535 wraps.
	 */
	private static byte[] tlv(int code, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(code >> 8); out.write(code); out.write(value.length >> 8); out.write(value.length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	/**
	 * Fills from the last byte back: num(300, 4) gives 0, 0, 1, 44. The arithmetic shift keeps a
	 * negative value in two's complement, so num(-5000000000L, 8) round-trips; bits beyond width
	 * are dropped.
	 */
	private static byte[] num(long v, int width) {
		byte[] b = new byte[width];
		for (int i = width - 1; i >= 0; i--, v >>= 8) b[i] = (byte) v;
		return b;
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	private static byte[] userIndex(String user) {
		return tlv(20, cat(new byte[] {127, 0, 0, 1}, user.getBytes()));
	}

	/** A GTP' Data Record Transfer request as it arrives on the wire. */
	private static byte[] packet(int seq, int qmpType, byte[]... tlvs) {
		byte[] body = cat(tlvs);
		// QMP header: 2-byte message type and 2-byte body length.
		byte[] qmp = cat(num(qmpType, 2), num(body.length, 2), body);
		// The first length counts what follows the 6-byte start of flags, length and sequence: 3 +
		// 2 + 4 + 2 + qmp = qmp + 11; the second counts 4 + 2 + qmp = qmp + 6; the last counts qmp
		// alone.
		return cat(new byte[] {0x0F, (byte) 0xF0}, num(qmp.length + 11, 2), num(seq, 2),
				new byte[] {0x7E, 1, (byte) 0xFC}, num(qmp.length + 6, 2), new byte[] {1, 0x31, 0, 0},
				num(qmp.length, 2), qmp);
	}

	private static byte[] basic(int seq, int qmpType, String user) {
		// User index, service svc1 and session 4242, in that order: the TLVs most cases share.
		return packet(seq, qmpType, userIndex(user), tlv(21, "svc1".getBytes()), tlv(22, num(4242, 8)));
	}

	/**
	 * Arguments are key, value pairs; an odd count makes the last key read past the array.
	 */
	private static MapEvent event(String... kv) {
		MapEvent m = MapEventFactory.createMapEvent();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static MapEvent clientEvent(int seq, int qmpType, String... kv) {
		// The header values are the decimal forms of the bytes packet writes (15 = 0x0F, 240 =
		// 0xF0, 126 = 0x7E, 252 = 0xFC, 49 = 0x31); the lengths are given as 0, yet the built
		// packet equals basic, so the encoder fills them in.
		MapEvent m = event("GTPHeaderFirstByte", "15", "GTPHeaderMessageType", "240", "GTPHeaderLength", "0",
				"GTPHeaderSequenceNumber", "" + seq, "GTPPacketTransferCommandIE", "126", "GTPPacketTransferCommand", "1",
				"GTPPacketTransferDataRecordIE", "252", "GTPPacketTransferLength", "0",
				"GTPPacketTransferNumberofRecords", "1", "GTPPacketTransferRecordFormat", "49",
				"GTPPacketTransferRecordFormatVersion", "0", "GTPPacketTransferRecordSecondLength", "0",
				"MessageType", "" + qmpType, "Length", "0");
		// Pairs from kv are put last and so replace any default of the same key.
		m.putAll(event(kv));
		return m;
	}

	private static MapEvent reply(String extensionId, String... kv) {
		// GTP_CAUSE 128 and GTP_ACK 253 show up as the bytes 0x80 and 0xFD of the encoded answer,
		// and ExtensionID as the last byte of its QMP header.
		MapEvent m = event("GTP_CAUSE", "128", "GTP_ACK", "253", "GTPPrimeIEType", "255", "Length", "0",
				"ExtensionID", extensionId, "UserIndex_IPAddress", "127.0.0.1", "UserIndex_UserID", "alice",
				"SessionID", "4242", "ServiceID", "svc1");
		m.putAll(event(kv));
		return m;
	}

	/** What a server add-on does with a received packet; a refusal names its cause. */
	private static byte[] answer(byte[] in, MapEvent reply) {
		try {
			// The same decode-then-encode steps a server add-on runs; only a validation failure
			// leads to the error packet.
			GTPDataRequest request = (GTPDataRequest) PROTO.getInstance(in);
			request.decode();
			return request.encode(reply);
		} catch (GTPValidationException e) {
			int cause = GTPConstants.GTPCauseCode_RequestNotFullfilled_Val;
			String[] desc = {GTPConstants.GTPCauseCode_InvalidMessageFormat_Desc,
					GTPConstants.GTPCauseCode_FormatVersionNotSupported_Desc, GTPConstants.GTPCauseCode_ServiceNotSupported_Desc,
					GTPConstants.GTPCauseCode_MandatoryIEMissing_Desc, GTPConstants.GTPCauseCode_MandatoryIEIncorrect_Desc};
			int[] val = {GTPConstants.GTPCauseCode_InvalidMessageFormat_Val,
					GTPConstants.GTPCauseCode_FormatVersionNotSupported_Val, GTPConstants.GTPCauseCode_ServiceNotSupported_Val,
					GTPConstants.GTPCauseCode_MandatoryIEMissing_Val, GTPConstants.GTPCauseCode_MandatoryIEIncorrect_Val};
			// The error's attribute is matched against the five descriptions and takes the value
			// at the same index; with no match the cause stays RequestNotFullfilled.
			for (int i = 0; i < desc.length; i++) if (desc[i].equals(e.getErrorAttribute())) cause = val[i];
			return GTPDataTransferRequest.getErroredOutputPacket(in, cause);
		}
	}

	@Test
	public void serverDecodesEachQMPMessageAndAnswersIt() throws Exception {
		new QMPPayloadHandler(); // a second handler, not yet configured, leaves PROTO's messages
		// TLVs here come in the order 20, 22, 21, 18, 6, unlike basic, and decode still finds
		// each.
		GTPDataRequest auth = (GTPDataRequest) PROTO.getInstance(packet(77, 0x22, userIndex("alice"),
				tlv(22, num(4242, 8)), tlv(21, "svc1".getBytes()), tlv(18, num(300, 4)), tlv(6, cat(num(100, 4), num(200, 4)))));
		MapEvent in = auth.decode();
		assertEquals("34", in.get("MessageType"));
		assertEquals("alice", in.get("UserIndex_UserID"));
		assertEquals("127.0.0.1", in.get("UserIndex_IPAddress"));
		assertEquals("4242", in.get("SessionID"));
		assertEquals("300", in.get("Quadrans"));
		// TLV 6 holds two 4-byte numbers, 100 then 200; the last-usage time stamp is the second.
		assertEquals("200", in.get("TimeStamp_TimeStampLastUsage"));
		byte[] out = auth.encode(reply("35", "Quadrans", "1000", "Cause", "0"));
		// The QMP part: 0xFF, then length 46 = 5 + 8 + 13 + 8 + 12 for the TLVs 17, 18, 20, 21 and
		// 22, then type 35 from ExtensionID.
		byte[] qmp = cat(new byte[] {(byte) 0xFF, 0, 46, 0, 35}, tlv(17, new byte[] {0}), tlv(18, num(1000, 4)),
				tlv(20, cat(new byte[] {127, 0, 0, 1}, "alice".getBytes())), tlv(21, "svc1".getBytes()), tlv(22, num(4242, 8)));
		// The GTP' length 58 is the 7 header bytes after the first six plus the 51 QMP bytes;
		// sequence 77 appears at bytes 4 and 5 and again at the end.
		assertArrayEquals(cat(new byte[] {0x0F, (byte) 0xF1, 0, 58, 0, 77, 1, (byte) 0x80, (byte) 0xFD, 0, 2, 0, 77}, qmp), out);

		String[] types = {"32", "36", "37", "38"};
		byte[][] packets = {packet(1, 0x20, userIndex("bob")), basic(2, 0x24, "bob"), basic(3, 0x25, "bob"),
				packet(4, 0x26, userIndex("bob"), tlv(21, "svc1".getBytes()), tlv(22, num(4242, 8)), tlv(24, num(-5000000000L, 8)))};
		MapEvent[] replies = {reply("33", "BillingPlanID", "gold"), reply("35", "Quadrans", "5"), reply("35"), reply("35")};
		// GTP' part 13, QMP header 5, then the TLVs of the reply; stop and quota return have no QMP reply
		int[] replyLengths = {13 + 5 + 8 + 13, 13 + 5 + 13 + 8 + 12 + 8, 13, 13};
		for (int i = 0; i < types.length; i++) {
			GTPDataRequest request = (GTPDataRequest) PROTO.getInstance(packets[i]);
			MapEvent fields = request.decode();
			assertEquals(types[i], fields.get("MessageType"));
			assertEquals("bob", fields.get("UserIndex_UserID"));
			assertEquals(types[i], replyLengths[i], request.encode(replies[i]).length);
		}
		// -5000000000 does not fit in 32 bits, so this checks the 8-byte field reads back signed.
		assertEquals("-5000000000", ((GTPDataRequest) PROTO.getInstance(packets[3])).decode().get("RemainingQuota"));
	}

	@Test
	public void malformedPacketsGetTheirCause() {
		byte[] version1 = basic(5, 0x22, "bob");
		// Index 14 is the last byte of the 1, 0x31, 0, 0 group; 6 is the 0x7E byte; 3 is the low
		// byte of the first length, which then claims one byte more than follows.
		version1[14] = 1;
		byte[] badCommandIE = basic(6, 0x22, "bob");
		badCommandIE[6] = 0x7D;
		byte[] badLength = basic(7, 0x22, "bob");
		badLength[3]++;
		// The other cases: type 0x21, an unknown TLV code 99, and an auth request with only the
		// user index; cause[i] is the answer expected for in[i].
		byte[][] in = {basic(4, 0x21, "bob"), packet(4, 0x22, userIndex("bob"), tlv(99, new byte[1])), badLength,
				version1, badCommandIE, packet(4, 0x22, userIndex("bob"))};
		int[] cause = {0xC8, 0xC1, 0xC1, 0xC6, 0xC9, 0xFF};
		for (int i = 0; i < in.length; i++) {
			byte[] out = answer(in[i], reply("35", "Quadrans", "1"));
			// Every refusal is the same 13 bytes with first length 7, the request's sequence bytes
			// 4 and 5 copied into two places.
			assertArrayEquals("case " + i, new byte[] {0x0F, (byte) 0xF1, 0, 7, in[i][4], in[i][5], 1, (byte) cause[i],
					(byte) 0xFD, 0, 2, in[i][4], in[i][5]}, out);
		}
	}

	@Test
	public void repliesBreakingTheirRulesAreRefused() throws Exception {
		MapEvent list = reply("35", "Quadrans", "1", "ServiceList_ServiceListIDCount", "4");
		for (int i = 1; i <= 4; i++) { // the fourth service ID is longer than 16
			list.put("ServiceList_ServiceListLength_" + i, i < 4 ? "4" : "17");
			list.put("ServiceList_ServiceID_" + i, i < 4 ? "svc" + i : "a-service-of-17ch");
		}
		// Refused replies: a Cause of 9, no Quadrans, a GTP_CAUSE of 5, and the service list with
		// a 17-character ID; each encode must throw GTPValidationException.
		MapEvent[] bad = {reply("35", "Quadrans", "1", "Cause", "9"), reply("35"), reply("35", "Quadrans", "1", "GTP_CAUSE", "5"), list};
		for (MapEvent r : bad) {
			try {
				((GTPDataRequest) PROTO.getInstance(basic(8, 0x22, "bob"))).encode(r);
				fail("refused reply encoded: " + r.get("Cause") + r.get("Quadrans") + r.get("GTP_CAUSE"));
			} catch (GTPValidationException expected) {
			}
		}
		try {
			((GTPDataRequest) PROTO.getInstance(packet(9, 0x20, userIndex("bob")))).encode(reply("35", "BillingPlanID", "gold"));
			fail("user profile reply with extension id 35 encoded");
		} catch (GTPValidationException expected) {
		}
	}

	@Test
	public void clientBuildsRequestsAndReadsTheReplies() throws Exception {
		MapEvent auth = clientEvent(77, 34, "UserIndex_IPAddress", "127.0.0.1", "UserIndex_UserID", "alice",
				"SessionID", "4242", "ServiceID", "svc1");
		GTPDataRequest client = (GTPDataRequest) PROTO.getInstance(auth);
		byte[] sent = client.getInputPacket();
		// The built request equals the hand-made packet byte for byte, lengths included.
		assertArrayEquals(basic(77, 0x22, "alice"), sent);
		MapEvent session = clientEvent(78, 34, "UserIndex_IPAddress", "127.0.0.1", "UserIndex_UserID", "alice",
				"SessionID", "72057594037927935", "ServiceID", "svc1"); // 2^56 - 1
		assertEquals("72057594037927935", ((GTPDataRequest) PROTO.getInstance(
				((GTPDataRequest) PROTO.getInstance(session)).getInputPacket())).decode().get("SessionID"));

		// Twenty IDs of 16 characters each: "service" plus nine digits.
		MapEvent r = reply("35", "Quadrans", "1000", "ServiceList_ServiceListIDCount", "20");
		for (int i = 1; i <= 20; i++) {
			r.put("ServiceList_ServiceListLength_" + i, "16");
			r.put("ServiceList_ServiceID_" + i, String.format("service%09d", i));
		}
		Map<String, String> got = client.decodeReceiverResponse(answer(sent, r));
		assertEquals("128", got.get("GTPPacketTransferResponseCauseValue"));
		assertEquals("1000", got.get("Quadrans"));
		assertEquals("20", got.get("ServiceListIDCount"));
		assertEquals("service000000001", got.get("ServiceID_1"));
		assertEquals("service000000020", got.get("ServiceID_20"));
		// The unnumbered ServiceID is the request's own svc1, apart from the numbered list
		// entries.
		assertEquals("svc1", got.get("ServiceID"));

		client = (GTPDataRequest) PROTO.getInstance(auth);
		sent = client.getInputPacket();
		// The length now claims one extra byte; the server refuses with 0xC1, the same cause as
		// badLength above, and the reply carries no QMP fields.
		sent[3]++;
		got = client.decodeReceiverResponse(answer(sent, r));
		assertEquals("" + 0xC1, got.get("GTPPacketTransferResponseCauseValue"));
		assertNull(got.get("Quadrans"));

		client = (GTPDataRequest) PROTO.getInstance(auth);
		byte[] in = answer(client.getInputPacket(), r);
		// ISO-8859-1 maps each byte to one char, so the string index is the byte offset; the byte
		// before the fourth ID is its low length byte, raised from 16 to 17.
		in[new String(in, StandardCharsets.ISO_8859_1).indexOf("service000000004") - 1]++; // the fourth ID claims 17 bytes
		got = client.decodeReceiverResponse(in);
		assertEquals("1000", got.get("Quadrans"));
		// The broken service list is dropped while Quadrans is still read.
		assertNull(got.get("ServiceListIDCount"));

		// Quota return with a quota beyond 32 bits and a negative qualified quota, both checked
		// after a build and a decode.
		GTPDataRequest quotaReturn = (GTPDataRequest) PROTO.getInstance(clientEvent(3, 38, "UserIndex_IPAddress", "127.0.0.1",
				"UserIndex_UserID", "bob", "SessionID", "4242", "ServiceID", "svc1", "RemainingQuota", "-5000000000",
				"QualifiedQuotaRemaining_Units", "1", "QualifiedQuotaRemaining_RemainingQuota", "-256"));
		MapEvent decoded = ((GTPDataRequest) PROTO.getInstance(quotaReturn.getInputPacket())).decode();
		assertEquals("-5000000000", decoded.get("RemainingQuota"));
		assertEquals("-256", decoded.get("QualifiedQuotaRemaining_RemainingQuota"));
		// The reply to a quota return carries no QMP message, so the client gets cause 128 and no
		// user fields.
		got = quotaReturn.decodeReceiverResponse(answer(quotaReturn.getInputPacket(), reply("35")));
		assertEquals("128", got.get("GTPPacketTransferResponseCauseValue"));
		assertFalse(got.containsKey("UserIndex_UserID"));
	}
}
