/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data;

import net.sf.ixririo.LocaleContext;

/**
 * Submitted data that parses into T.
 */
public interface DataSource<T> {
	T parse(LocaleContext ctx);
}
