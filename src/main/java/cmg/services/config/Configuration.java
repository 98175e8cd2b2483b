package cmg.services.config;

import cmg.mgmt.notification.NotificationId;
import cmg.runtime.congestion.controller.TTConfigurationContext;
import cmg.runtime.congestion.controller.TrafficController;
import cmg.runtime.congestion.model.CongestionModelWrapper;
import cmg.runtime.engine.RuntimeEngine;
import cmg.services.ServiceNotAvailableException;
import cmg.services.Services;
import cmg.services.compiler.CompilerService;
import cmg.services.compiler.java.JavaCompilerService;
import cmg.services.config.nsbroker.NameSpaceBroker;
import cmg.services.config.nsbroker.NameSpaceHandler;
import cmg.services.mapevent.EventFactory;
import cmg.services.mapevent.MapEventFactory;
import cmg.services.model.ActivityType;
import cmg.services.model.Model;
import cmg.util.IniFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configuration: named systems, each an instance of a model type, connected to each other,
 * and the settings of its runtime engine. It is stored as an IniFile (etc/reg/&lt;name&gt;.cfg):
 * <pre>
 * [configuration]
 * name=&lt;name&gt;
 * job.&lt;JobProfile field&gt;=&lt;value&gt;
 *
 * [system.&lt;system name&gt;]
 * type=&lt;model type name&gt;
 * out=&lt;names of the systems it connects to, separated by ','&gt;
 * settings.class=&lt;ConnectionProfile subclass&gt;   (optional)
 * settings.&lt;field&gt;=&lt;value&gt;
 * main.class=&lt;ActivityProfile subclass&gt;         (optional)
 * main.&lt;field&gt;=&lt;value&gt;
 *
 * [congestion]                                 (optional, see CongestionModelWrapper)
 * </pre>
 * On a node it also holds what runs it (engine, traffic controller, compiler service, name space
 * broker and event factory); these stay on the node.
 */
public class Configuration implements Serializable {

	private static final long serialVersionUID = 2880611960221513590L;

	private static final String CONFIGURATION_SUBJECT = "configuration";
	private static final String SYSTEM_PREFIX = "system.";
	private static final String JOB_PREFIX = "job.";
	private static final String SETTINGS_PREFIX = "settings.";
	private static final String MAIN_PREFIX = "main.";
	private static final String CLASS_KEY = "class";

	private String name;
	/**
	 * State on the node (1 not assigned, 2 assigned, 3 running, 4 failed to start, 5 starting,
	 * 6 stopping, 7 pausing, 8 paused, 9 resuming).
	 */
	private int state = 1;
	private final Map<String, BaseSystem> systems = new LinkedHashMap<String, BaseSystem>();
	private JobProfile jobProfile = new JobProfile();
	private CongestionModelWrapper congestionModel = new CongestionModelWrapper(null);

	private transient RuntimeEngine runtimeEngine;
	private transient TrafficController trafficController;
	private transient CompilerService compilerService;
	private transient NameSpaceBroker nameSpaceBroker;
	private transient EventFactory eventFactory;

	/**
	 * Reads a configuration file.
	 * @param path the file
	 * @return the configuration, null if the file does not exist
	 * @throws IOException if the file can't be read or names a type the model does not hold
	 * @throws ConnectionException if a system connects to a system the configuration does not hold
	 * @throws ServiceNotAvailableException if the model can't be had from the manager
	 */
	public static Configuration read(String path) throws IOException, ConnectionException, ServiceNotAvailableException {
		if (!new File(path).exists()) {
			return null;
		}
		return new Configuration(new IniFile(path, false));
	}

	/**
	 * Makes the configuration held by the file; the types come from the manager's model.
	 * @throws IOException if the file names a type the model does not hold, or a profile class
	 *         that can't be used
	 * @throws ConnectionException if a system connects to a system the configuration does not hold
	 * @throws ServiceNotAvailableException if the model can't be had from the manager
	 */
	public Configuration(IniFile file) throws IOException, ConnectionException, ServiceNotAvailableException {
		Model model = Services.getModel();
		if (model == null) {
			throw new ServiceNotAvailableException("The manager has no model");
		}
		name = file.getValue(CONFIGURATION_SUBJECT, "name");
		try {
			jobProfile.load(CONFIGURATION_SUBJECT, file, JOB_PREFIX);
		} catch (SetPropertyValueException e) {
			throw new IOException(e.getMessage());
		}
		congestionModel.load(file);
		String[] subjects = file.getSubjects();
		for (int i = 0; i < subjects.length; i++) {
			if (!subjects[i].startsWith(SYSTEM_PREFIX)) {
				continue;
			}
			String systemName = subjects[i].substring(SYSTEM_PREFIX.length());
			String typeName = file.getValue(subjects[i], "type");
			ActivityType type = (typeName == null ? null : model.getType(typeName));
			if (type == null) {
				throw new IOException("System " + systemName + " of configuration " + name
						+ " has an unknown type: " + typeName);
			}
			BaseSystem system = new BaseSystem(systemName, type, this);
			ConnectionProfile settings = (ConnectionProfile) makeProfile(
					file.getValue(subjects[i], SETTINGS_PREFIX + CLASS_KEY), ConnectionProfile.class, system);
			ActivityProfile mainProfile = (ActivityProfile) makeProfile(
					file.getValue(subjects[i], MAIN_PREFIX + CLASS_KEY), ActivityProfile.class, null);
			try {
				settings.load(subjects[i], file, SETTINGS_PREFIX);
				mainProfile.load(subjects[i], file, MAIN_PREFIX);
			} catch (SetPropertyValueException e) {
				throw new IOException(e.getMessage());
			}
			String out = file.getValue(subjects[i], "out");
			if (out != null) {
				String[] names = out.split(",");
				for (int j = 0; j < names.length; j++) {
					if (names[j].trim().length() > 0) {
						settings.getOutConnectionNames().add(names[j].trim());
					}
				}
			}
			system.setSettings(settings);
			system.setMainProfile(mainProfile);
			systems.put(systemName, system);
		}
		for (BaseSystem system : systems.values()) {
			for (String target : system.getSettings().getOutConnectionNames()) {
				if (!systems.containsKey(target)) {
					throw new ConnectionException("System " + system.getName() + " of configuration " + name
							+ " connects to an unknown system: " + target);
				}
			}
		}
	}

	/**
	 * Makes a profile of the named class (the base class when no name is given). A
	 * ConnectionProfile is made with its (BaseSystem) constructor, other profiles with their
	 * no-arg constructor.
	 */
	private static Profile makeProfile(String className, Class<? extends Profile> base, BaseSystem system)
			throws IOException {
		try {
			Class<?> c = (className == null || className.length() == 0 ? base
					: Class.forName(className, true, Services.getClassLoader()));
			if (!base.isAssignableFrom(c)) {
				throw new IOException(className + " is not a " + base.getName());
			}
			if (base == ConnectionProfile.class) {
				return (Profile) c.getConstructor(BaseSystem.class).newInstance(system);
			}
			return (Profile) c.getConstructor().newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException
				| IllegalAccessException | InvocationTargetException e) {
			throw new IOException("Can't make profile " + className + ": " + e);
		}
	}

	/**
	 * Writes the configuration to the file, replacing what it held.
	 */
	public void save(String path) throws IOException {
		IniFile file = new IniFile(path);
		String[] subjects = file.getSubjects();
		for (int i = 0; i < subjects.length; i++) {
			file.deleteSubject(subjects[i]);
		}
		file.setValue(CONFIGURATION_SUBJECT, "name", name);
		jobProfile.save(CONFIGURATION_SUBJECT, file, JOB_PREFIX);
		for (BaseSystem system : systems.values()) {
			String subject = SYSTEM_PREFIX + system.getName();
			file.setValue(subject, "type", system.getType().getName());
			file.setValue(subject, "out", String.join(",", system.getSettings().getOutConnectionNames()));
			if (system.getSettings().getClass() != ConnectionProfile.class) {
				file.setValue(subject, SETTINGS_PREFIX + CLASS_KEY, system.getSettings().getClass().getName());
			}
			system.getSettings().save(subject, file, SETTINGS_PREFIX);
			if (system.getMainProfile().getClass() != ActivityProfile.class) {
				file.setValue(subject, MAIN_PREFIX + CLASS_KEY, system.getMainProfile().getClass().getName());
			}
			system.getMainProfile().save(subject, file, MAIN_PREFIX);
		}
		congestionModel.save(file);
		file.saveFile();
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return the systems in the order of the file
	 */
	public BaseSystem[] getAllSystems() {
		return systems.values().toArray(new BaseSystem[systems.size()]);
	}

	/**
	 * @return the systems keyed by their names
	 */
	public Map<String, BaseSystem> getSystems() {
		return systems;
	}

	public void setCongstionModel(CongestionModelWrapper congestionModel) {
		this.congestionModel = congestionModel;
	}

	/**
	 * @return the congestion model (the "congestion" subject of the file; empty without one)
	 */
	public CongestionModelWrapper getCongestionModel() {
		return congestionModel;
	}

	/**
	 * @return the traffic controller made by setupEngine, or null
	 */
	public TrafficController getTrafficController() {
		return trafficController;
	}

	/**
	 * @return the runtime engine made by setupEngine, or null
	 */
	public RuntimeEngine getRuntimeEngine() {
		return runtimeEngine;
	}

	/**
	 * @return the compiler service made by setupCompilerService, or null
	 */
	public CompilerService getCompilerService() {
		return compilerService;
	}

	/**
	 * @return the factory of the events of the activities, made on first use
	 */
	public synchronized EventFactory getEventFactory() {
		if (eventFactory == null) {
			eventFactory = new MapEventFactory(this);
		}
		return eventFactory;
	}

	/**
	 * @return the name space broker made by setupNSBroker, or null
	 */
	public NameSpaceBroker getNameSpaceBroker() {
		return nameSpaceBroker;
	}

	/**
	 * Makes the broker that finds the name spaces of the parameters of the configuration: a key
	 * "&lt;name space&gt;.&lt;parameter&gt;" belongs to the system of that name when its activity
	 * holds a name space (a persistent container); any other key to none.
	 */
	public void setupNSBroker() {
		nameSpaceBroker = new NameSpaceBroker() {
			public NameSpaceHandler locateNameSpace(String key) {
				int dot = key.indexOf('.');
				BaseSystem system = (dot > 0 ? systems.get(key.substring(0, dot)) : null);
				if (system != null && system.getActivity() instanceof NameSpaceHandler) {
					return (NameSpaceHandler) system.getActivity();
				}
				return null;
			}
		};
	}

	/**
	 * Makes the runtime engine of the configuration, with its JobProfile, and its traffic
	 * controller loaded with the congestion model; the controller inspects the requests the engine
	 * admits.
	 */
	public void setupEngine() {
		runtimeEngine = Services.getRuntimeEngineFactory().getEngine(name, jobProfile);
		trafficController = new TrafficController(name);
		try {
			trafficController.reload(new TTConfigurationContext(congestionModel));
		} catch (Exception e) {
			throw new IllegalStateException("Can't load the congestion model of " + name + ": " + e, e);
		}
		runtimeEngine.addInspector(trafficController);
	}

	/**
	 * Makes the service that compiles the Java code of the configuration.
	 */
	public void setupCompilerService() {
		compilerService = new JavaCompilerService(name);
	}

	/**
	 * Ceases every alarm raised for a system of the configuration.
	 */
	public void ceaseAll() {
		for (BaseSystem system : getAllSystems()) {
			cease(system);
		}
	}

	/**
	 * Ceases the alarm raised for the system, if any: the alarm server ignores the cease
	 * notification of an alarm that is not active.
	 */
	public void cease(BaseSystem system) {
		Services.notify(getAlarmSourceName(system), NotificationId.CONFIG_SYSTEM_FAILED_CEASE, "");
	}

	/**
	 * Raises an alarm for the system (source "configuration.system").
	 */
	public void raise(BaseSystem system, String message) {
		Services.notify(getAlarmSourceName(system), NotificationId.CONFIG_SYSTEM_FAILED, message);
	}

	/** The source name that ActivityImpl.getAlarmSourceName gives the system's activity. */
	private String getAlarmSourceName(BaseSystem system) {
		return name + "." + system.getName();
	}
}
