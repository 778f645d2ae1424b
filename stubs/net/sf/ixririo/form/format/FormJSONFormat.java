/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.form.format;

import net.sf.ixririo.form.Field;
import net.sf.ixririo.form.Form;
import net.sf.ixririo.form.Subform;
import net.sf.ixririo.form.XMLForm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a form as JSON: the root form's name and every form with its fields and subforms.
 */
public class FormJSONFormat {
	private final XMLForm xmlform;

	public FormJSONFormat(XMLForm xmlform) {
		this.xmlform = xmlform;
	}

	public String getJSONString() {
		JSONArray forms = new JSONArray();
		for (Form form : xmlform.getForms().values()) {
			JSONArray fields = new JSONArray();
			for (Field f : form.getFields().values()) {
				fields.put(new JSONObject().put("name", f.getName()).put("type", f.getType()).put("label", f.getLabel())
						.put("required", f.getRequired()).put("maxoccurs", f.getMaxoccurs()));
			}
			JSONArray subforms = new JSONArray();
			for (Subform s : form.getSubforms().values()) {
				subforms.put(new JSONObject().put("name", s.getName()).put("label", s.getLabel()).put("form", s.getForm())
						.put("maxoccurs", s.isMany() ? "n" : "1"));
			}
			forms.put(new JSONObject().put("name", form.getName()).put("fields", fields).put("subforms", subforms));
		}
		return new JSONObject().put("root", xmlform.getRootForm().getName()).put("forms", forms).toString();
	}
}
