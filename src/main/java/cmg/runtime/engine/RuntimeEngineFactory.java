package cmg.runtime.engine;

import cmg.component.Component;
import cmg.component.ConfigurationContext;
import cmg.services.config.JobProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A RuntimeEngineFactory produces RuntimeEngine objects for the runtime
 * resource. RuntimeEngines are used to manage the processing of a Job.
 * 
 * 
 */
public class RuntimeEngineFactory implements Component<ConfigurationContext>,
    RuntimeEngineFactoryMBean {

  private static final String FQN = "runtime.engine.RuntimeEngineFactory";

  private static final String MBN = "Runtime:type=Engine,name=Engine Factory";

  /**
   * This list only tracks the engines handed out so that they can be counted. Engines are not
   * started or stopped here.
   */
  private List<RuntimeEngine> myEngines = new ArrayList<RuntimeEngine>();

  public void initialise() throws Exception {
    // Nothing to do
  }

  public void startup() {
    // Nothing to do
  }

  public void shutDown() {
    // Nothing to do
  }

  public void reload(ConfigurationContext configurationContext) throws Exception {
    // Nothing to do
    
  }

  /**
   * Creates a new RuntimeEngine for the given profile.
   * 
   * @param name
   *          the id of the engine
   * @param aProfile
   *          the profile containing the runtime resource settings
   *
   * @return a RuntimeEngine
   */
  public RuntimeEngine getEngine(String name,JobProfile aProfile) {
    // Every call creates and records a new engine, even if an engine with the same name was
    // created before.
    RuntimeEngine engine = new RuntimeEngine(name,aProfile);
    myEngines.add(engine);
    return engine;
  }

  /**
   * Remove an Engine from the list of active engines.
   * 
   * @param runtimeEngine
   *          the engine to be removed
   */
  public void removeEngine(RuntimeEngine runtimeEngine) {
    // The engine is not shut down here. An engine that is not in the list is ignored.
    myEngines.remove(runtimeEngine);
  }

  public String getComponentMBN() {
    return MBN;
  }

  public String getFQName() {
    return FQN;
  }

  public Logger getLogger() {
    // The logger is looked up by FQN on each call.
    return Logger.getLogger(getFQName());
  }

  public boolean isManageble() {
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see cmg.runtime.engine.RuntimeEngineFactoryMBean#getAmountOfActiveEngines()
   */
  public int getAmountOfActiveEngines() {
    return myEngines.size();
  }

}
