/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.source;

import net.sf.ixririo.form.XMLForm;

import org.json.JSONObject;

public class JSONDataSource extends EnvelopeSource {
	private final String text;

	public JSONDataSource(XMLForm xmlform, String text, boolean lenient) {
		super(xmlform, lenient, false);
		this.text = text;
	}

	@Override
	protected JSONObject readEnvelope() throws Exception {
		return new JSONObject(text);
	}
}
