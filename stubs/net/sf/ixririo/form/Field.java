/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Field {
	private String name;
	private String type;
	private String label;
	private String required;
	private String maxoccurs;
	private final Map<String, Facet> facets = new LinkedHashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	/**
	 * "1" for one value, "n" for many.
	 */
	public String getMaxoccurs() {
		return maxoccurs;
	}

	public void setMaxoccurs(String maxoccurs) {
		this.maxoccurs = maxoccurs;
	}

	public Map<String, Facet> getFacets() {
		return facets;
	}
}
