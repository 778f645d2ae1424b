/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data;

import net.sf.ixririo.LocaleContext;

/**
 * Data to answer with, formatted as T.
 */
public interface DataFormat<T> {
	T format(LocaleContext ctx);
}
