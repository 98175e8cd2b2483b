/*
 * Starts a registry and a user manager but no event manager, then opens a session so that the user
 * manager's VM raises a UserAction before any event manager runs. It then starts the event manager
 * and reads the saved events over the raise window, expecting to find that session's UserAction.
 * All three processes close at the end of the try, and the client session is closed either way.
 */
package cmg.services;

import static org.junit.Assert.assertTrue;

import cmg.services.events.UserAction;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class EventRecoveryTest {

	@Test
	public void eventsRaisedBeforeTheEventManagerAreDeliveredWhenItRegisters() throws Exception {
		try (ManagerProcess registry = new ManagerProcess(); ManagerProcess users = new ManagerProcess();
				ManagerProcess events = new ManagerProcess()) {
			registry.start("MANAGER");
			users.start("USER_MGR");
			Calendar start = Calendar.getInstance();
			Services.openSession("admin", "admin"); // the user manager's VM raises a UserAction
			Calendar raised = Calendar.getInstance();
			Services.closeSession();
			// Its own VM port, as the user manager's VM holds the manager VM port.
			events.start("EVENT_MGR", "-Dmanager.port.heartbeat=" + (Launcher.port("manager.port.heartbeat") + 90));

			Services.openSession("admin", "admin");
			// The window from start to raised brackets only the first session's opening, so
			// finding its UserAction shows the event was held and delivered later.
			List<Event> read = Arrays.asList(Event.getEvents(start, raised));
			assertTrue(read.toString(), read.stream().anyMatch(e -> e instanceof UserAction
					&& e.getMessage().startsWith("Session " + Services.getLocalVMId() + " opened")));
		} finally {
			Services.closeSession();
		}
	}
}
