/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.format;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.XMLFormException;
import net.sf.ixririo.data.DataFormat;
import net.sf.ixririo.data.ResultData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The envelope of {@link DataJSONFormat} as XML: &lt;xmlform&gt; holds version, head and body,
 * each item is an element named by its form, and many values are repeated elements.
 */
public class DataXMLFormat implements DataFormat<String> {

	public static class Options {
		private String version;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}

	private final ResultData<?> resultData;
	private final XMLFormException exception;
	private final Options options;

	public DataXMLFormat(ResultData<?> resultData, Options options) {
		this.resultData = resultData;
		this.exception = null;
		this.options = options;
	}

	public DataXMLFormat(XMLFormException exception, Options options) {
		this.resultData = null;
		this.exception = exception;
		this.options = options;
	}

	@Override
	public String format(LocaleContext ctx) {
		JSONObject envelope = DataJSONFormat.envelope(resultData, exception, false, options.getVersion());
		String itemName = resultData == null || resultData.getForm() == null ? "item"
				: resultData.getForm().getRootForm().getName();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xmlform>");
		element(xml, "version", envelope.opt("version"));
		element(xml, "head", envelope.get("head"));
		xml.append("<body>");
		element(xml, itemName, envelope.get("body"));
		return xml.append("</body></xmlform>").toString();
	}

	public static String resultToXML(ResultData<?> resultData, Options options) {
		return new DataXMLFormat(resultData, options).format(null);
	}

	private static void element(StringBuilder xml, String name, Object value) {
		if (value == null)
			return;
		if (value instanceof JSONArray) {
			((JSONArray) value).forEach(v -> element(xml, name, v));
			return;
		}
		xml.append('<').append(name).append('>');
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			obj.keySet().forEach(key -> element(xml, key, obj.get(key)));
		} else {
			xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		xml.append("</").append(name).append('>');
	}
}
