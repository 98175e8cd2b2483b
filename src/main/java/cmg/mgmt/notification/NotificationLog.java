package cmg.mgmt.notification;

import cmg.logging.LoggerFactory;
import cmg.util.LoggingHandler;
import cmg.util.subscriber.Subscriber;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Writes every notification it is given to var/log/Notification.log, one line each:
 * <code>yyyyMMddHHmmss,id,name,component,source,text</code> (the text last, line breaks replaced
 * by blanks; the name is empty for an unknown id).
 */
public class NotificationLog extends Subscriber {

	private static final long serialVersionUID = -4425930264021779263L;

	private static final String LOGGER_NAMESPACE = "module.Alarm Management.Notification";
	private static final String FILE_NAME = "Notification.log";
	private static final int MAX_SIZE = 1000000;

	private transient LoggingHandler handler;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Opens the log; when it cannot be opened that is logged and notifications are not written.
	 */
	public NotificationLog() {
		try {
			handler = new LoggingHandler(FILE_NAME, "", MAX_SIZE, true);
		} catch (IOException e) {
			Logger logger = LoggerFactory.createLogger(LOGGER_NAMESPACE);
			logger.warning("Unable to open " + FILE_NAME + ": " + e.getMessage());
		}
	}

	public void doNotify(Object theNotification) {
		if (handler == null || !(theNotification instanceof Notification)) {
			return;
		}
		Notification notification = (Notification) theNotification;
		NotificationInfo info = NotificationId.getNotificationInfo(notification.getId());
		StringBuilder line = new StringBuilder();
		synchronized (dateFormat) {
			line.append(dateFormat.format(new Date(notification.getTime())));
		}
		line.append(',').append(notification.getId());
		line.append(',').append(info == null ? "" : info.getName());
		line.append(',').append(oneLine(notification.getComponent()));
		line.append(',').append(oneLine(notification.getSource()));
		line.append(',').append(oneLine(notification.getText()));
		handler.insertInSpecificLog(getClass().getName(), line.toString());
	}

	private static String oneLine(String text) {
		return text.replace('\r', ' ').replace('\n', ' ');
	}
}
