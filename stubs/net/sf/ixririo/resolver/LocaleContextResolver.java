/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.resolver;

import net.sf.ixririo.LocaleContext;

public interface LocaleContextResolver {
	LocaleContext resolveLocaleContext();
}
