/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.config.annotation.FormFactory;
import net.sf.ixririo.data.valuedomain.ValueDomainTextProvider;
import net.sf.ixririo.form.Field;
import net.sf.ixririo.form.Form;
import net.sf.ixririo.form.Subform;
import net.sf.ixririo.form.XMLForm;

/**
 * A field "name" with a field "nameText" beside it has its text there: the text of its value in
 * the value domain "name", from the provider of that domain. Fields no provider serves are left
 * alone.
 */
public class TextFieldResolutionProcessor {
	private List<ValueDomainTextProvider> valueDomainTextProviders = Collections.emptyList();

	public void setValueDomainTextProviders(List<ValueDomainTextProvider> valueDomainTextProviders) {
		this.valueDomainTextProviders = valueDomainTextProviders;
	}

	/**
	 * Fills the text fields of an item of the form and of its subform items when resolve is set;
	 * when validate is set, returns a message for the first value its provider does not know.
	 * Returns null when all is well.
	 */
	public String process(LocaleContext ctx, XMLForm xmlform, Form form, Object item, boolean resolve, boolean validate) {
		if (item == null || form.getBeanClass() == null || !form.getBeanClass().isInstance(item))
			return null;
		for (Field field : form.getFields().values()) {
			String textField = field.getName() + "Text";
			Object value = FormFactory.getProperty(item, field.getName());
			ValueDomainTextProvider provider = valueDomainTextProviders.stream()
					.filter(p -> field.getName().equals(p.getValueDomain())).findFirst().orElse(null);
			if (value == null || provider == null || !form.getFields().containsKey(textField))
				continue;
			String text = provider.getText(ctx.getLocale(), value);
			if (text == null && validate)
				return "Unknown value '" + value + "' of field " + field.getName();
			if (resolve)
				FormFactory.setProperty(item, FormFactory.property(item.getClass(), textField), text);
		}
		for (Subform subform : form.getSubforms().values()) {
			Object value = FormFactory.getProperty(item, subform.getName());
			for (Object one : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
				String error = process(ctx, xmlform, xmlform.getForms().get(subform.getForm()), one, resolve, validate);
				if (error != null)
					return error;
			}
		}
		return null;
	}
}
