/*
 * Lets Spring MVC handler methods declare a LocaleContext parameter and receive one built by
 * whichever resolver is configured. supportsParameter matches only the exact type. resolveArgument
 * prefers the servlet-request resolver and otherwise uses the request-independent one. getOrder
 * places this resolver ahead of other ordered ones.
 */
package net.sf.ixririo.spring.web.impl;

import jakarta.servlet.http.HttpServletRequest;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.resolver.HttpServletLocaleContextResolver;
import net.sf.ixririo.resolver.LocaleContextResolver;

import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 解析{@link LocaleContext}参数并注入<br>
 * <br>
 * order:{@link Integer#MIN_VALUE}
 */
public class LocaleContextMethodArgumentResolver implements Ordered, HandlerMethodArgumentResolver {
	/**
	 * Used only when httpServletLocaleContextResolver is null, so at least one of the two
	 * resolvers must be set before resolveArgument runs.
	 */
	private LocaleContextResolver localeContextResolver;
	private HttpServletLocaleContextResolver httpServletLocaleContextResolver;

	public LocaleContextResolver getLocaleContextResolver() {
		return localeContextResolver;
	}

	public void setLocaleContextResolver(LocaleContextResolver localeContextResolver) {
		this.localeContextResolver = localeContextResolver;
	}

	public HttpServletLocaleContextResolver getHttpServletLocaleContextResolver() {
		return httpServletLocaleContextResolver;
	}

	public void setHttpServletLocaleContextResolver(HttpServletLocaleContextResolver httpServletLocaleContextResolver) {
		this.httpServletLocaleContextResolver = httpServletLocaleContextResolver;
	}

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// The identity comparison means a subtype, or a wider type such as Object, is not claimed.
		Class paramType = parameter.getParameterType();
		// Claims a parameter whose declared type is LocaleContext itself, the type it supplies.
		return LocaleContext.class == paramType;
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
		// The request-aware resolver wins when both are set; the native servlet request is
		// unwrapped so that resolver can read the request's locale.
		if (httpServletLocaleContextResolver != null) {
			HttpServletRequest servletRequest = webRequest.getNativeRequest(HttpServletRequest.class);
			return httpServletLocaleContextResolver.resolveLocaleContext(servletRequest);
		} else {
			return localeContextResolver.resolveLocaleContext();
		}
	}

	@Override
	public int getOrder() {
		// Integer.MIN_VALUE is the highest precedence under Spring's Ordered contract, so this
		// resolver sorts first wherever ordering is applied.
		return Integer.MIN_VALUE;
	}
}
