/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.impl;

import java.util.Collection;
import java.util.Collections;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.XMLFormPort;
import net.sf.ixririo.data.ResultData;
import net.sf.ixririo.data.TextFieldResolver;
import net.sf.ixririo.form.XMLForm;

/**
 * Fills the text fields of a bean, of the beans of a collection, or of the items of a ResultData,
 * by the ResultData's form or else the form of each bean's class.
 */
public class TextFieldResolverImpl implements TextFieldResolver {
	private final XMLFormPort port;
	private final TextFieldResolutionProcessor processor;

	public TextFieldResolverImpl(XMLFormPort port, TextFieldResolutionProcessor processor) {
		this.port = port;
		this.processor = processor;
	}

	@Override
	public void resolveText(LocaleContext ctx, Object value) {
		XMLForm xmlform = value instanceof ResultData ? ((ResultData<?>) value).getForm() : null;
		Collection<?> items = value instanceof ResultData ? ((ResultData<?>) value).getData()
				: value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
		for (Object item : items) {
			if (item == null)
				continue;
			XMLForm form = xmlform != null ? xmlform : port.getForm(ctx, item.getClass());
			processor.process(ctx, form, form.getRootForm(), item, true, false);
		}
	}
}
