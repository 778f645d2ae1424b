/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data.valuedomain;

import java.util.Locale;

/**
 * The texts of the values of one value domain.
 */
public interface ValueDomainTextProvider {
	/**
	 * The value domain served: the name of the fields whose values it knows, e.g. "gender".
	 */
	String getValueDomain();

	/**
	 * The text of a value in the locale; null when the value is not in the domain.
	 */
	String getText(Locale locale, Object value);
}
