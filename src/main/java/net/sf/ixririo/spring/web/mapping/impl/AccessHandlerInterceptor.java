/*
 * Runs an AccessChecker before Spring MVC invokes a handler. preHandle resolves the request's
 * locale and strips the context path from the URI. It asks MappingRepositoryImpl for the mapping
 * of the matched handler method and falls back to an UnknownMappingInfo named by the path when
 * none is found. It then wraps these in an InnerAccessContext and returns the checker's verdict,
 * which decides whether the handler runs; with no checker set, every request passes.
 */
package net.sf.ixririo.spring.web.mapping.impl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.resolver.HttpServletLocaleContextResolver;
import net.sf.ixririo.spring.web.impl.HttpRequestLocaleContextResolverImpl;
import net.sf.ixririo.spring.web.mapping.AccessChecker;
import net.sf.ixririo.spring.web.mapping.AccessContext;
import net.sf.ixririo.spring.web.mapping.MappingInfo;

import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/** 路由访问拦截器 */
public class AccessHandlerInterceptor implements HandlerInterceptor {
	private HttpServletLocaleContextResolver httpRequestLocaleContextResolver;
	private MappingRepositoryImpl mappingRepository;
	private AccessChecker accessChecker;

	/**
	 * The default locale source reads request.getLocale(); MappingConfiguration replaces it only
	 * when a HttpServletLocaleContextResolver bean exists.
	 */
	public AccessHandlerInterceptor() {
		httpRequestLocaleContextResolver = new HttpRequestLocaleContextResolverImpl();
	}

	public MappingRepositoryImpl getMappingRepository() {
		return mappingRepository;
	}

	public void setMappingRepository(MappingRepositoryImpl mappingRepository) {
		this.mappingRepository = mappingRepository;
	}

	public AccessChecker getAccessController() {
		return accessChecker;
	}

	public void setAccessController(AccessChecker accessChecker) {
		this.accessChecker = accessChecker;
	}

	public HttpServletLocaleContextResolver getHttpRequestLocaleContextResolver() {
		return httpRequestLocaleContextResolver;
	}

	public void setHttpRequestLocaleContextResolver(HttpServletLocaleContextResolver httpRequestLocaleContextResolver) {
		this.httpRequestLocaleContextResolver = httpRequestLocaleContextResolver;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// The check is opt-in, because without a checker preHandle lets the request continue.
		if (accessChecker == null)
			return true;

		LocaleContext localeContext = httpRequestLocaleContextResolver.resolveLocaleContext(request);
		String requestPath = request.getRequestURI();
		String contextPath = request.getContextPath();
		// For example, a URI of /app/user/list with a context path of /app becomes /user/list; a
		// root context path has no text and leaves the URI unchanged.
		if (StringUtils.hasText(contextPath))
			requestPath = requestPath.substring(contextPath.length());

		MappingInfo mappingInfo = null;
		HandlerMethod handlerMethod = null;

		// Other handler types get no repository lookup and leave handlerMethod null;
		// mappingRepository must be set before a HandlerMethod arrives.
		if (handler instanceof HandlerMethod) {
			handlerMethod = (HandlerMethod) handler;
			mappingInfo = mappingRepository.getMappingInfo(localeContext, handlerMethod, requestPath);
		}

		// This guarantees the checker always receives mapping info, even for paths the repository
		// does not know.
		if (mappingInfo == null) {
			mappingInfo = new UnknownMappingInfo(requestPath);
		}
		AccessContext accessContext = new InnerAccessContext(localeContext, handlerMethod, mappingInfo);
		return accessChecker.hasAccess(accessContext, request, response);
	}

	/**
	 * getHandlerMethod is not part of AccessContext, so a checker must cast to reach it, and the
	 * value can be null.
	 */
	static class InnerAccessContext implements AccessContext {
		LocaleContext localeContext;
		MappingInfo mappingInfo;
		HandlerMethod handlerMethod;

		public InnerAccessContext(LocaleContext localeContext, HandlerMethod hm, MappingInfo mappingInfo) {
			this.localeContext = localeContext;
			this.handlerMethod = hm;
			this.mappingInfo = mappingInfo;
		}

		@Override
		public LocaleContext getLocaleContext() {
			return localeContext;
		}

		public HandlerMethod getHandlerMethod() {
			return handlerMethod;
		}

		@Override
		public MappingInfo getMappingInfo() {
			return mappingInfo;
		}

	}

	/**
	 * Mapping info for a path with no known route: its name is the request path, it has no labels
	 * and its role set is empty.
	 */
	static class UnknownMappingInfo implements MappingInfo {
		String requestPath;

		public UnknownMappingInfo(String requestPath) {
			this.requestPath = requestPath;
		}

		@Override
		public String getName() {
			return requestPath;
		}

		@Override
		public String getLabel() {
			return null;
		}

		@Override
		public String getLabel(Locale locale) {
			return null;
		}

		@Override
		public Set<String> getRoles() {
			// Collections.EMPTY_SET is the shared immutable empty set, so callers cannot add roles
			// to it.
			return Collections.EMPTY_SET;
		}
	}
}
