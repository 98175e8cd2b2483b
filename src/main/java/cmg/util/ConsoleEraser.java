package cmg.util;

/**
 * Hides what is typed on the console while it runs (a password): it keeps writing a backspace
 * and a blank over the character just typed. Start it right after the prompt, read the line,
 * then halt it. Without a console (input from a file or a pipe) nothing is echoed and it writes
 * nothing.
 */
public class ConsoleEraser extends Thread {

	private volatile boolean running = true;

	public ConsoleEraser() {
		setDaemon(true);
		setPriority(Thread.MAX_PRIORITY);
	}

	public void run() {
		if (System.console() == null) {
			return;
		}
		while (running) {
			System.out.print("\010 ");
			System.out.flush();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Stops erasing and waits for the thread to end.
	 */
	public void halt() {
		running = false;
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
