/*
 * Produces a LocaleContext that reads Spring's thread-bound LocaleContextHolder on each getLocale
 * call, so the result depends on the thread that calls getLocale, not the thread that created the
 * context.
 */
package net.sf.ixririo.spring.web.impl;

import java.util.Locale;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.resolver.LocaleContextResolver;
import net.sf.ixririo.util.FormUtils;

import org.springframework.context.i18n.LocaleContextHolder;

public class LocaleHolderLocaleContextResolverImpl implements LocaleContextResolver {

	@Override
	public LocaleContext resolveLocaleContext() {
		return new LocaleContext() {
			@Override
			public Locale getLocale() {
				Locale locale = LocaleContextHolder.getLocale();
				// Falls back to FormUtils.DEFAULT_LOCALE when the holder yields no locale.
				return (locale != null ? locale : FormUtils.DEFAULT_LOCALE);
			}
		};
	}
}
