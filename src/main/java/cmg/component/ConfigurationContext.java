package cmg.component;

/**
 * What a component is reloaded with.
 */
public interface ConfigurationContext {
}
