/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data;

import java.util.List;

import net.sf.ixririo.XMLFormException;

/**
 * Submitted data that does not fit its forms.
 */
public class SourceException extends Exception {
	private static final long serialVersionUID = 1L;
	private final List<XMLFormException> invalidForms;

	public SourceException(List<XMLFormException> invalidForms) {
		super("invalid forms: " + invalidForms.size());
		this.invalidForms = invalidForms;
	}

	public List<XMLFormException> getInvalidForms() {
		return invalidForms;
	}
}
