package cmg.mgmt.notification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * One notification as it travels from a NotificationSender to the NotificationServer and on to
 * its subscribers: the id, the sending component, the source it concerns, a text and the time it
 * was sent. One datagram holds one notification (see {@link #toBytes()}).
 */
public final class Notification implements Serializable {

	private static final long serialVersionUID = -2286620183905615637L;

	/** First byte of every datagram; a datagram with another first byte is not decoded. */
	private static final byte FORMAT = 1;

	/** Longer strings are cut, so that a notification always fits in one datagram. */
	static final int MAX_TEXT_LENGTH = 4096;

	private final long time;
	private final int id;
	private final String component;
	private final String source;
	private final String text;

	/**
	 * Null strings become empty ones, and strings longer than MAX_TEXT_LENGTH are cut.
	 */
	public Notification(long time, int id, String component, String source, String text) {
		this.time = time;
		this.id = id;
		this.component = cut(component);
		this.source = cut(source);
		this.text = cut(text);
	}

	private static String cut(String s) {
		if (s == null) {
			return "";
		}
		return s.length() > MAX_TEXT_LENGTH ? s.substring(0, MAX_TEXT_LENGTH) : s;
	}

	/** @return the sending time in milliseconds since 1970. */
	public long getTime() {
		return time;
	}

	public int getId() {
		return id;
	}

	/** @return the name of the component that sent the notification. */
	public String getComponent() {
		return component;
	}

	/** @return what the notification is about; the sending component unless a source was given. */
	public String getSource() {
		return source;
	}

	public String getText() {
		return text;
	}

	/**
	 * Datagram layout: format byte, time (long), id (int), then component, source and text, each
	 * in modified UTF-8 with a two byte length (DataOutput.writeUTF).
	 */
	byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 + text.length());
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(FORMAT);
		out.writeLong(time);
		out.writeInt(id);
		out.writeUTF(component);
		out.writeUTF(source);
		out.writeUTF(text);
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * Reads what {@link #toBytes()} wrote.
	 * @throws IOException when the data is not a notification.
	 */
	static Notification fromBytes(byte[] data, int offset, int length) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
		if (in.readByte() != FORMAT) {
			throw new IOException("Unknown notification format");
		}
		long time = in.readLong();
		int id = in.readInt();
		String component = in.readUTF();
		String source = in.readUTF();
		String text = in.readUTF();
		return new Notification(time, id, component, source, text);
	}
}
