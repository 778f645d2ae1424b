/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Form {
	private final String name;
	private final Class<?> beanClass;
	private final Map<String, Field> fields = new LinkedHashMap<>();
	private final Map<String, Subform> subforms = new LinkedHashMap<>();

	/**
	 * A null bean class is a form of free names and values, held in a map.
	 */
	public Form(String name, Class<?> beanClass) {
		this.name = name;
		this.beanClass = beanClass;
	}

	public String getName() {
		return name;
	}

	public Class<?> getBeanClass() {
		return beanClass;
	}

	public Map<String, Field> getFields() {
		return fields;
	}

	public Map<String, Subform> getSubforms() {
		return subforms;
	}
}
