/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.source;

import org.json.JSONObject;

public class FormlessJSONQuerySource extends EnvelopeSource {
	private final String text;

	public FormlessJSONQuerySource(String text) {
		super(null, false, true);
		this.text = text;
	}

	@Override
	protected JSONObject readEnvelope() throws Exception {
		return new JSONObject(text);
	}
}
