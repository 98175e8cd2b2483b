package cmg.runtime.engine;

/**
 * Management interface of the runtime engine factory.
 */
public interface RuntimeEngineFactoryMBean {

	/**
	 * @return the number of engines the factory has handed out and not removed
	 */
	int getAmountOfActiveEngines();
}
