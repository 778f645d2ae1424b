/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.form;

/**
 * A named part of a form that holds items of another form.
 */
public class Subform {
	private final String name;
	private final String label;
	private final String form;
	private final boolean many;

	public Subform(String name, String label, String form, boolean many) {
		this.name = name;
		this.label = label;
		this.form = form;
		this.many = many;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getForm() {
		return form;
	}

	public boolean isMany() {
		return many;
	}
}
