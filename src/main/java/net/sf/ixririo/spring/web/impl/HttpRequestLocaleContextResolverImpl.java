/*
 * Wraps a servlet request in a LocaleContext whose getLocale reads request.getLocale() on every
 * call, so the locale follows the request's Accept-Language header or the server default.
 */
package net.sf.ixririo.spring.web.impl;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.resolver.HttpServletLocaleContextResolver;

public class HttpRequestLocaleContextResolverImpl implements HttpServletLocaleContextResolver {

	@Override
	public LocaleContext resolveLocaleContext(HttpServletRequest request) {
		return new LocaleContext() {

			@Override
			public Locale getLocale() {
				return request.getLocale();
			}
		};
	}
}
