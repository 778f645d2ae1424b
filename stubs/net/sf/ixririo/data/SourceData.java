/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data;

import java.util.List;

import net.sf.ixririo.form.XMLForm;

/**
 * Parsed items (an invalid one is an XMLFormException in its place), the head, and the form they
 * were parsed with (null for formless data).
 */
public class SourceData<T> {
	private final List<T> data;
	private final SourceInfos sourceInfos;
	private final XMLForm form;

	public SourceData(List<T> data, SourceInfos sourceInfos, XMLForm form) {
		this.data = data;
		this.sourceInfos = sourceInfos;
		this.form = form;
	}

	public List<T> getData() {
		return data;
	}

	public SourceInfos getSourceInfos() {
		return sourceInfos;
	}

	public XMLForm getForm() {
		return form;
	}
}
