/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.source;

import java.util.Map;

import net.sf.ixririo.form.XMLForm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request parameters as one item (none without parameters); a parameter given more than once
 * has many values. The "_xf" parameters steer the answer and are left out.
 */
public class FlatMapDataSource extends EnvelopeSource {
	private final Map<String, String[]> parameters;

	public FlatMapDataSource(XMLForm xmlform, Map<String, String[]> parameters, boolean lenient) {
		super(xmlform, lenient, false);
		this.parameters = parameters;
	}

	@Override
	protected JSONObject readEnvelope() {
		JSONObject item = new JSONObject();
		parameters.forEach((name, values) -> {
			if (!name.startsWith("_xf"))
				item.put(name, values.length == 1 ? values[0] : new JSONArray(values));
		});
		return new JSONObject().put("body", item.isEmpty() ? new JSONArray() : new JSONArray().put(item));
	}
}
