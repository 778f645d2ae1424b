/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data;

import java.util.ArrayList;
import java.util.List;

import net.sf.ixririo.XMLFormException;

/**
 * The head of submitted data and the items that did not fit their form.
 */
public class SourceInfos {
	private final String version;
	private final List<XMLFormException> invalidForms = new ArrayList<>();

	public SourceInfos(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public List<XMLFormException> getInvalidForms() {
		return invalidForms;
	}

	public boolean hasError() {
		return !invalidForms.isEmpty();
	}
}
