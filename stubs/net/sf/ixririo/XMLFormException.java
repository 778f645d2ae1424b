/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo;

import java.util.Collections;
import java.util.List;

/**
 * A fault with its code and text; for submitted data also the invalid forms (one per bad item).
 */
public class XMLFormException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final String faultCode;
	private final String faultString;
	private final List<XMLFormException> invalidForms;

	public XMLFormException(String faultCode, String faultString) {
		this(faultCode, faultString, Collections.emptyList());
	}

	public XMLFormException(String faultCode, String faultString, List<XMLFormException> invalidForms) {
		super(faultCode + ": " + faultString);
		this.faultCode = faultCode;
		this.faultString = faultString;
		this.invalidForms = invalidForms;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		return faultString;
	}

	public List<XMLFormException> getInvalidForms() {
		return invalidForms;
	}
}
