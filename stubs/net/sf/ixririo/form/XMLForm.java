/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A root form and the forms its subforms refer to, by name.
 */
public class XMLForm {
	private final Map<String, Form> forms = new LinkedHashMap<>();
	private final String rootForm;

	public XMLForm(String rootForm) {
		this.rootForm = rootForm;
	}

	public Map<String, Form> getForms() {
		return forms;
	}

	public Form getRootForm() {
		return forms.get(rootForm);
	}

	/**
	 * Forms made from classes here are always modifiable.
	 */
	public void setModifiable() {
	}
}
