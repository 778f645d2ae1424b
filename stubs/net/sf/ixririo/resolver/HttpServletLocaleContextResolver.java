/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.resolver;

import jakarta.servlet.http.HttpServletRequest;

import net.sf.ixririo.LocaleContext;

public interface HttpServletLocaleContextResolver {
	LocaleContext resolveLocaleContext(HttpServletRequest request);
}
