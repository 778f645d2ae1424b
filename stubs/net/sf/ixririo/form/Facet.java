/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.form;

/**
 * A restriction of a field, such as max-length.
 */
public class Facet {
	private final String value;

	public Facet(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
