package cmg.runtime.congestion.trigger;

/**
 * The service that manages congestion triggers on a node.
 */
public interface TriggerManager {
}
