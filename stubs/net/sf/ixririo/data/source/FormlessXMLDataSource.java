/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.source;

import org.json.JSONObject;

public class FormlessXMLDataSource extends EnvelopeSource {
	private final String text;

	public FormlessXMLDataSource(String text) {
		super(null, false, false);
		this.text = text;
	}

	@Override
	protected JSONObject readEnvelope() throws Exception {
		return readXML(text);
	}
}
