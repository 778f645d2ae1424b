/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.impl;

import java.util.List;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.XMLFormException;
import net.sf.ixririo.data.SourceData;
import net.sf.ixririo.form.XMLForm;

/**
 * Checks submitted values against their value domains and fills the text fields, as switched on;
 * an item with a value no provider knows becomes an invalid form.
 */
public class SourceDataTextFieldPostProcessor {
	private final TextFieldResolutionProcessor processor;
	private boolean textResolutionEnabled;
	private boolean valueDomainValidationEnabled;

	public SourceDataTextFieldPostProcessor(TextFieldResolutionProcessor processor) {
		this.processor = processor;
	}

	public void setTextResolutionEnabled(boolean textResolutionEnabled) {
		this.textResolutionEnabled = textResolutionEnabled;
	}

	public void setValueDomainValidationEnabled(boolean valueDomainValidationEnabled) {
		this.valueDomainValidationEnabled = valueDomainValidationEnabled;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public SourceData postProcessSourceData(LocaleContext ctx, SourceData sourceData) {
		XMLForm xmlform = sourceData.getForm();
		if (xmlform == null || !textResolutionEnabled && !valueDomainValidationEnabled)
			return sourceData;
		List<Object> data = sourceData.getData();
		for (int i = 0; i < data.size(); i++) {
			String error = processor.process(ctx, xmlform, xmlform.getRootForm(), data.get(i), textResolutionEnabled,
					valueDomainValidationEnabled);
			if (error != null) {
				XMLFormException invalid = new XMLFormException("c.form.data", "[" + i + "] " + error);
				data.set(i, invalid);
				sourceData.getSourceInfos().getInvalidForms().add(invalid);
			}
		}
		return sourceData;
	}
}
