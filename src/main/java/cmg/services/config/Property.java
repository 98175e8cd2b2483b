package cmg.services.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One setting of a profile. The value is kept as text; the typed getters read it as an int, a
 * boolean or a matrix. A matrix is written as rows separated by ';' and cells separated by ',';
 * '\' escapes these characters in a cell, and an empty cell reads as null.
 */
public class Property implements Serializable {

	private static final long serialVersionUID = 2375283506218419123L;

	private Profile owner;
	private String name;
	private String value;
	/**
	 * False for a property that is fixed by the program: setValueAsString refuses it and a
	 * profile that is loaded keeps its value.
	 */
	private boolean editable;

	/**
	 * @param owner the profile holding the property
	 * @param name the name shown for the property
	 * @param value the initial (default) value
	 * @param editable false if users may not change the value
	 */
	public Property(Profile owner, String name, String value, boolean editable) {
		this.owner = owner;
		this.name = name;
		this.value = value;
		this.editable = editable;
	}

	/**
	 * @throws NumberFormatException if the value is not an integer
	 */
	public int getIntValue() {
		if (value == null) {
			throw new NumberFormatException("Property " + name + " has no value");
		}
		return Integer.parseInt(value.trim());
	}

	/**
	 * @return true if the value is "true", ignoring case
	 */
	public boolean getBooleanValue() {
		return value != null && Boolean.parseBoolean(value.trim());
	}

	public String getValueAsString() {
		return value;
	}

	/**
	 * Sets the value as a user does.
	 * @throws SetPropertyValueException if the property is fixed by the program
	 */
	public void setValueAsString(String value) throws SetPropertyValueException {
		if (!editable) {
			throw new SetPropertyValueException("Property " + name + " of "
					+ (owner == null ? "no profile" : owner.getClass().getSimpleName()) + " can not be changed");
		}
		this.value = value;
	}

	/**
	 * Sets the value from the program, also for a property users may not change.
	 */
	public void setTextValue(String value) {
		this.value = value;
	}

	/**
	 * @return the rows of the matrix value, each an array of String cells (null for an empty
	 *         cell); no rows when the value is empty
	 */
	public Object[][] getMatrixValue() {
		List<Object[]> rows = new ArrayList<Object[]>();
		if (value != null && value.length() > 0) {
			List<String> cells = new ArrayList<String>();
			StringBuilder cell = new StringBuilder();
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (c == '\\' && i + 1 < value.length()) {
					cell.append(value.charAt(++i));
				} else if (c == ',' || c == ';') {
					cells.add(cell.length() == 0 ? null : cell.toString());
					cell.setLength(0);
					if (c == ';') {
						rows.add(cells.toArray());
						cells.clear();
					}
				} else {
					cell.append(c);
				}
			}
			if (cell.length() > 0 || !cells.isEmpty()) {
				cells.add(cell.length() == 0 ? null : cell.toString());
				rows.add(cells.toArray());
			}
		}
		return rows.toArray(new Object[rows.size()][]);
	}

	boolean isEditable() {
		return editable;
	}
}
