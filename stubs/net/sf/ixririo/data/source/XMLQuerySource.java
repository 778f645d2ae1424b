/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.source;

import net.sf.ixririo.form.XMLForm;

import org.json.JSONObject;

public class XMLQuerySource extends EnvelopeSource {
	private final String text;

	public XMLQuerySource(XMLForm xmlform, String text) {
		super(xmlform, false, true);
		this.text = text;
	}

	@Override
	protected JSONObject readEnvelope() throws Exception {
		return readXML(text);
	}
}
