/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data;

import net.sf.ixririo.LocaleContext;

/**
 * Fills the text fields of a bean, a list of beans or a ResultData.
 */
public interface TextFieldResolver {
	void resolveText(LocaleContext localeContext, Object value);
}
