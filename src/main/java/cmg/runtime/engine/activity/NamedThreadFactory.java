package cmg.runtime.engine.activity;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factory used to create Threads with a prefix in their name.
 *
 *
 */
public class NamedThreadFactory implements ThreadFactory {
  /**
   * Numbering starts at 1 and is shared by all threads of this factory, so names within one
   * factory are unique.
   */
  private final AtomicInteger threadNumber = new AtomicInteger(1);
  private final String namePrefix;

  /**
   * Creates a new factory for Threads whose name contain
   * the given prefix.
   * @param prefix the prefix to use
   */
  public NamedThreadFactory(String prefix) {
    // Example: the prefix "X-FixedPool" gives "X-FixedPool-Thread-1", then "X-FixedPool-Thread-2".
    namePrefix = prefix + "-Thread-";
  }

  /**
   * Creates a new thread with name containing
   * the given prefix and a unique number.
   * @param command the command the thread will execute
   */
  public Thread newThread(Runnable  command) {
    return new Thread(command, namePrefix + threadNumber.getAndIncrement());
  }

}
