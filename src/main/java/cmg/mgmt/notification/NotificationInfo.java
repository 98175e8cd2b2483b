package cmg.mgmt.notification;

import java.io.Serializable;

/**
 * One entry of the notification table: the fixed id, the name and a description.
 * Instances are made only by {@link NotificationId}.
 */
public final class NotificationInfo implements Serializable {

	private static final long serialVersionUID = 3641208519773062881L;

	private final int id;
	private final String name;
	private final String description;

	NotificationInfo(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Equal to the entry with the same id; copies sent over RMI stay equal to the table's entry.
	 */
	public boolean equals(Object other) {
		return other instanceof NotificationInfo && ((NotificationInfo) other).id == id;
	}

	public int hashCode() {
		return id;
	}
}
