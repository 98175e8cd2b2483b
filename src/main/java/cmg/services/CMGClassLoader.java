/*
 * Class loader that fetches class bytes by name from the registry and defines them, but only when
 * that registry is remote rather than a RegistryImpl.
 */
package cmg.services;

class CMGClassLoader extends ClassLoader {
	
	public Class findClass(String name) throws ClassNotFoundException {
		try {
			Registry reg = cmg.services.Services.registry;
			// Classes are only fetched from a remote registry
			if(reg != null && !(reg instanceof cmg.services.RegistryImpl)) {
				byte[] b = reg.getClass(name);
				return defineClass(name, b, 0, b.length);
			}
		} catch (Exception e) {
			throw new ClassNotFoundException(e.getMessage());
		}
		throw new ClassNotFoundException(name);
	}
}
