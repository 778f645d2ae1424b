/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.format;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.function.Function;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.XMLFormException;
import net.sf.ixririo.config.annotation.FormFactory;
import net.sf.ixririo.data.DataFormat;
import net.sf.ixririo.data.ResultData;
import net.sf.ixririo.form.Field;
import net.sf.ixririo.form.Form;
import net.sf.ixririo.form.Subform;
import net.sf.ixririo.form.XMLForm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a result or a fault as the response envelope {"head": {"faultcode", "faultstring",
 * "totalresults", "bodytype", "properties"}, "body": [items], "version"}. Items are written by
 * their form's fields and subforms (as they are without a form); a compact body puts the names in
 * its first row and one row of values per item.
 */
public class DataJSONFormat implements DataFormat<String> {

	public static class Options {
		private boolean compact;
		private String version;

		public boolean isCompact() {
			return compact;
		}

		public void setCompact(boolean compact) {
			this.compact = compact;
		}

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

	public DataJSONFormat(ResultData<?> resultData, Options options) {
		this.resultData = resultData;
		this.exception = null;
		this.options = options;
	}

	public DataJSONFormat(XMLFormException exception, Options options) {
		this.resultData = null;
		this.exception = exception;
		this.options = options;
	}

	public DataJSONFormat(XMLFormException exception) {
		this(exception, new Options());
	}

	@Override
	public String format(LocaleContext ctx) {
		return envelope(resultData, exception, options.isCompact(), options.getVersion()).toString();
	}

	public static String resultToJson(ResultData<?> resultData, Options options) {
		return new DataJSONFormat(resultData, options).format(null);
	}

	static JSONObject envelope(ResultData<?> resultData, XMLFormException exception, boolean compact, String version) {
		JSONObject head = new JSONObject().put("faultcode", "ok").put("faultstring", "").put("totalresults", 0)
				.put("properties", new JSONObject());
		JSONArray body = new JSONArray();
		XMLForm xmlform = resultData == null ? null : resultData.getForm();
		compact = compact && xmlform != null;
		if (exception != null) {
			head.put("faultcode", exception.getFaultCode()).put("faultstring", text(exception.getFaultString()));
			for (XMLFormException invalid : exception.getInvalidForms()) {
				head.append("invalidforms", new JSONObject().put("faultcode", invalid.getFaultCode())
						.put("faultstring", text(invalid.getFaultString())));
			}
		} else {
			head.put("totalresults", resultData.getResultInfos().getTotalResults());
			JSONArray names = new JSONArray();
			if (compact) {
				xmlform.getRootForm().getFields().keySet().forEach(names::put);
				xmlform.getRootForm().getSubforms().keySet().forEach(names::put);
				body.put(names);
			}
			for (Object item : resultData.getData()) {
				Object obj = item(xmlform, xmlform == null ? null : xmlform.getRootForm(), item);
				body.put(compact ? ((JSONObject) obj).toJSONArray(names) : obj);
			}
		}
		head.put("bodytype", compact ? "compact" : "flat");
		return new JSONObject().put("head", head).put("body", body).put("version", version);
	}

	private static String text(String text) {
		return text == null ? "" : text;
	}

	private static Object item(XMLForm xmlform, Form form, Object item) {
		if (form == null || form.getBeanClass() == null)
			return JSONObject.wrap(item);
		JSONObject obj = new JSONObject();
		for (Field f : form.getFields().values()) {
			obj.put(f.getName(), value(FormFactory.getProperty(item, f.getName()),
					v -> v instanceof Number || v instanceof Boolean ? v : v.toString()));
		}
		for (Subform s : form.getSubforms().values()) {
			obj.put(s.getName(), value(FormFactory.getProperty(item, s.getName()),
					v -> item(xmlform, xmlform.getForms().get(s.getForm()), v)));
		}
		return obj;
	}

	/**
	 * One value, or an array of the values of an array or a collection.
	 */
	private static Object value(Object value, Function<Object, Object> one) {
		if (value == null)
			return null;
		if (!(value instanceof Collection) && !value.getClass().isArray())
			return one.apply(value);
		JSONArray array = new JSONArray();
		if (value instanceof Collection)
			((Collection<?>) value).forEach(v -> array.put(one.apply(v)));
		else
			for (int i = 0; i < Array.getLength(value); i++)
				array.put(one.apply(Array.get(value, i)));
		return array;
	}
}
