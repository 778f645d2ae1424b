/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.impl;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.ResultData;
import net.sf.ixririo.form.XMLForm;

/**
 * Fills the text fields of result items when switched on.
 */
public class ResultDataTextFieldPostProcessor {
	private final TextFieldResolutionProcessor processor;
	private boolean textResolutionEnabled;

	public ResultDataTextFieldPostProcessor(TextFieldResolutionProcessor processor) {
		this.processor = processor;
	}

	public void setTextResolutionEnabled(boolean textResolutionEnabled) {
		this.textResolutionEnabled = textResolutionEnabled;
	}

	@SuppressWarnings("rawtypes")
	public ResultData postProcessResultData(LocaleContext ctx, ResultData resultData) {
		XMLForm xmlform = resultData.getForm();
		if (textResolutionEnabled && xmlform != null) {
			for (Object item : resultData.getData())
				processor.process(ctx, xmlform, xmlform.getRootForm(), item, true, false);
		}
		return resultData;
	}
}
