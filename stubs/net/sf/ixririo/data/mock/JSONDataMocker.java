/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.mock;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.SourceType;
import net.sf.ixririo.form.Field;
import net.sf.ixririo.form.Form;
import net.sf.ixririo.form.Subform;
import net.sf.ixririo.form.XMLForm;
import net.sf.ixririo.type.DateTimeType;
import net.sf.ixririo.type.DateType;
import net.sf.ixririo.type.TimeType;
import net.sf.ixririo.type.YearMonthType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request (one item; a query also has paging) or a response (one item when single, else two)
 * whose items are made up from the form's fields by their types.
 */
public class JSONDataMocker {
	private final XMLForm xmlform;
	private final SourceType sourceType;
	private final boolean result;
	private final boolean single;

	public JSONDataMocker(XMLForm xmlform, SourceType sourceType) {
		this.xmlform = xmlform;
		this.sourceType = sourceType;
		this.result = false;
		this.single = true;
	}

	public JSONDataMocker(XMLForm xmlform, boolean single) {
		this.xmlform = xmlform;
		this.sourceType = null;
		this.result = true;
		this.single = single;
	}

	public String mock(LocaleContext ctx) {
		JSONArray body = new JSONArray();
		for (int n = 1; xmlform != null && n <= (single ? 1 : 2); n++)
			body.put(item(xmlform.getRootForm(), n, new HashMap<>()));
		JSONObject head = new JSONObject().put("bodytype", "flat");
		if (!result) {
			if (sourceType == SourceType.QUERY)
				head.put("maxresults", 10).put("firstresult", 0);
			return new JSONObject().put("version", "2.0").put("head", head).put("body", body).toString(4);
		}
		head.put("faultcode", "ok").put("faultstring", "").put("totalresults", body.length()).put("properties", new JSONObject());
		return new JSONObject().put("head", head).put("body", body).put("version", "2.0").toString(4);
	}

	/**
	 * A form met within itself is made up twice at most.
	 */
	private JSONObject item(Form form, int n, Map<String, Integer> counts) {
		JSONObject obj = new JSONObject();
		if (counts.merge(form.getName(), 1, Integer::sum) > 2)
			return obj;
		for (Field f : form.getFields().values())
			obj.put(f.getName(), "1".equals(f.getMaxoccurs()) ? sample(f, n) : new JSONArray().put(sample(f, n)));
		for (Subform s : form.getSubforms().values()) {
			JSONObject sub = item(xmlform.getForms().get(s.getForm()), n, counts);
			obj.put(s.getName(), s.isMany() ? new JSONArray().put(sub) : sub);
		}
		return obj;
	}

	private static Object sample(Field field, int n) {
		String type = field.getType();
		if ("integer".equals(type))
			return n;
		if ("decimal".equals(type))
			return n + 0.5;
		if ("boolean".equals(type))
			return n % 2 == 1;
		if (DateType.NAME.equals(type))
			return LocalDate.of(2000, 1, n).toString();
		if (DateTimeType.NAME.equals(type))
			return LocalDateTime.of(2000, 1, n, 12, 0).toString();
		if (TimeType.NAME.equals(type))
			return LocalTime.of(12, n).toString();
		if (YearMonthType.NAME.equals(type))
			return YearMonth.of(2000, n).toString();
		return field.getName() + n;
	}
}
