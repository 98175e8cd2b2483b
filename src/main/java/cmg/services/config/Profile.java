package cmg.services.config;

import cmg.util.IniFile;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of settings. A subclass declares its settings as public Property fields and gives
 * them their default values. save and load write and read one "key=value" line per field in
 * a subject of an IniFile, the key being the prefix followed by the field name. Line breaks and
 * '\' in values are written as \n, \r and \\.
 */
public abstract class Profile implements Serializable {

	private static final long serialVersionUID = -6905108564810608245L;

	/**
	 * Checks the values of the profile. This one accepts any values.
	 * @throws Exception describing the first wrong value
	 */
	public void check() throws Exception {
	}

	/**
	 * Writes the values of the profile into the subject of the file (the file is not saved).
	 */
	public void save(String subject, IniFile file, String prefix) {
		for (Field field : getPropertyFields()) {
			Property property = getProperty(field);
			if (property != null) {
				file.setValue(subject, prefix + field.getName(), encode(property.getValueAsString()));
			}
		}
	}

	/**
	 * Reads the values of the profile from the subject of the file. A key that is absent keeps
	 * the current (default) value, and so does a property users may not change.
	 * @throws SetPropertyValueException if a property field holds no property
	 */
	public void load(String subject, IniFile file, String prefix) throws SetPropertyValueException {
		List<String> keys = new ArrayList<String>();
		for (String key : file.getVariables(subject)) {
			keys.add(key);
		}
		for (Field field : getPropertyFields()) {
			Property property = getProperty(field);
			if (property == null) {
				throw new SetPropertyValueException("Property " + field.getName() + " of "
						+ getClass().getName() + " is not set");
			}
			String key = prefix + field.getName();
			if (keys.contains(key) && property.isEditable()) {
				property.setTextValue(decode(file.getValue(subject, key)));
			}
		}
	}

	/**
	 * @return the public non-static Property fields, those of the superclasses first
	 */
	private List<Field> getPropertyFields() {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)
						&& Property.class.isAssignableFrom(field.getType())) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private Property getProperty(Field field) {
		try {
			// the class of a profile need not be public
			field.setAccessible(true);
			return (Property) field.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				result.append("\\\\");
			} else if (c == '\n') {
				result.append("\\n");
			} else if (c == '\r') {
				result.append("\\r");
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	private static String decode(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				result.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
