/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.source;

import java.beans.PropertyDescriptor;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.XMLFormException;
import net.sf.ixririo.config.annotation.FormFactory;
import net.sf.ixririo.data.DataSource;
import net.sf.ixririo.data.SourceData;
import net.sf.ixririo.data.SourceInfos;
import net.sf.ixririo.form.Field;
import net.sf.ixririo.form.Form;
import net.sf.ixririo.form.Subform;
import net.sf.ixririo.form.XMLForm;
import net.sf.ixririo.query.Query;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses a request envelope {"version", "head": {"bodytype", "maxresults", "firstresult"},
 * "body": [items]} into beans of a form (maps without one). A compact body has the names in its
 * first row. An item that does not fit its form becomes an invalid form in its place; lenient
 * parsing skips names the form does not have. A query gives one Query of the head's paging with
 * the first item as criteria.
 */
@SuppressWarnings("rawtypes")
public abstract class EnvelopeSource implements DataSource<SourceData> {
	private final XMLForm xmlform;
	private final boolean lenient;
	private final boolean query;

	protected EnvelopeSource(XMLForm xmlform, boolean lenient, boolean query) {
		this.xmlform = xmlform;
		this.lenient = lenient;
		this.query = query;
	}

	protected abstract JSONObject readEnvelope() throws Exception;

	@Override
	public SourceData parse(LocaleContext ctx) {
		JSONObject envelope;
		try {
			envelope = readEnvelope();
		} catch (Exception e) {
			throw new XMLFormException("c.form.data", "Unreadable data: " + e.getMessage());
		}
		JSONObject head = envelope.optJSONObject("head", new JSONObject());
		JSONArray body = envelope.optJSONArray("body", new JSONArray());
		boolean compact = "compact".equals(head.optString("bodytype")) && body.length() > 0;
		SourceInfos infos = new SourceInfos(envelope.has("version") ? envelope.get("version").toString() : null);
		List<Object> data = new ArrayList<>();
		for (int i = compact ? 1 : 0; i < body.length(); i++) {
			Object item = compact ? body.getJSONArray(i).toJSONObject(body.getJSONArray(0)) : body.get(i);
			try {
				data.add(xmlform == null ? plain(item) : bind(xmlform.getRootForm(), item));
			} catch (XMLFormException e) {
				XMLFormException invalid = new XMLFormException("c.form.data", "[" + data.size() + "] " + e.getFaultString());
				data.add(invalid);
				infos.getInvalidForms().add(invalid);
			}
		}
		if (query) {
			Query q = new Query(head.optInt("maxresults"), head.optInt("firstresult"), data.isEmpty() ? null : data.get(0));
			data = new ArrayList<>(Collections.singletonList(q));
		}
		return new SourceData<>(data, infos, xmlform);
	}

	private static Object plain(Object item) {
		return item instanceof JSONObject ? ((JSONObject) item).toMap() : item;
	}

	private Object bind(Form form, Object value) {
		if (!(value instanceof JSONObject))
			throw new XMLFormException("c.form.data", "Form " + form.getName() + " takes an object");
		JSONObject item = (JSONObject) value;
		if (form.getBeanClass() == null)
			return item.toMap();
		Object bean;
		try {
			bean = form.getBeanClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new XMLFormException("s.form", e.toString());
		}
		for (String name : item.keySet()) {
			Field field = form.getFields().get(name);
			Subform subform = form.getSubforms().get(name);
			if (field == null && subform == null) {
				if (lenient)
					continue;
				throw new XMLFormException("c.form.data", "Unknown field " + name + " of form " + form.getName());
			}
			Object v = item.get(name);
			if (v == JSONObject.NULL)
				continue;
			PropertyDescriptor pd = FormFactory.property(form.getBeanClass(), name);
			List<Object> values = new ArrayList<>();
			for (Object one : v instanceof JSONArray ? (JSONArray) v : Collections.singletonList(v)) {
				values.add(field != null ? convert(name, FormFactory.itemType(pd), one)
						: bind(xmlform.getForms().get(subform.getForm()), one));
			}
			FormFactory.setProperty(bean, pd, FormFactory.toPropertyValue(pd, values));
		}
		return bean;
	}

	private static Object convert(String name, Class<?> type, Object value) {
		try {
			return FormFactory.convert(type, value.toString());
		} catch (Exception e) {
			throw new XMLFormException("c.form.data", "Invalid value '" + value + "' of field " + name);
		}
	}

	/**
	 * The same envelope from XML: the root's children version, head and body; the children of body
	 * are the items, whatever their names; repeated elements are many values.
	 */
	protected static JSONObject readXML(String text) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(text))).getDocumentElement();
		JSONObject envelope = new JSONObject();
		for (Element part : children(root)) {
			if ("body".equals(part.getTagName())) {
				JSONArray body = new JSONArray();
				children(part).forEach(item -> body.put(xmlValue(item)));
				envelope.put("body", body);
			} else {
				envelope.put(part.getTagName(), xmlValue(part));
			}
		}
		return envelope;
	}

	private static Object xmlValue(Element element) {
		List<Element> children = children(element);
		if (children.isEmpty())
			return element.getTextContent();
		JSONObject obj = new JSONObject();
		children.forEach(child -> obj.accumulate(child.getTagName(), xmlValue(child)));
		return obj;
	}

	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				list.add((Element) n);
		}
		return list;
	}
}
