/*
 * Request handler created for each ApiDocConfigurer that passes the path variables and query
 * parameters to the shared ApiDocBuilder. Each call wraps the configurer so that its base path is
 * normalized.
 */
package net.sf.ixririo.spring.web.impl;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.ixririo.spring.web.apidoc.ApiDocConfigurer;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodInfo;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@SuppressWarnings({"unused","rawtypes"})
public class ApiDocController {

	private ApiDocConfigurer configurer;
	private ApiDocBuilder builder;

	
	public ApiDocController(ApiDocConfigurer config, ApiDocBuilder builder) {
		this.configurer = config;
		this.builder = builder;
	}

	// Copies the request's resolved Locale into the parameters when no locale parameter was given,
	// so the builder's locale selection has a value to work with.
	public ResponseEntity buildDefault(Locale locale, @RequestParam Map<String, String> params) {
		if(!params.containsKey("locale")) {
			params.put("locale", locale.toString());
		}
		return builder.buildDefault(createConfigurer(), params);
	}

	public ResponseEntity buildList(@PathVariable("list") String list, @RequestParam Map<String, String> params) {
		return builder.buildList(createConfigurer(), list, params);
	}

	public ResponseEntity buildDetail(@PathVariable("list") String list, @PathVariable("detail") String detail, @RequestParam Map<String, String> params) {
		return builder.buildDetail(createConfigurer(), list, detail, params);
	}
	
	// Built on each call, so every request sees the wrapped configurer's current values. Only
	// getBasePath is changed; all other methods delegate.
	private ApiDocConfigurer createConfigurer() {
		String basePath = normalPath(configurer.getBasePath(), false);

		return new ApiDocConfigurer() {
			public String getBasePath() {
				return basePath;
			}
			public Set<Locale> getApiLocales() {
				return configurer.getApiLocales();
			}
			
			public String getApiTitle(Locale locale) {
				return configurer.getApiTitle(locale);
			}
			
			public String getApiHeader(Locale locale) {
				return configurer.getApiHeader(locale);
			}
			
			public String getDefaultList() {
				return configurer.getDefaultList();
			}
			
			public boolean shouldIncludeMethod(Locale local, HandlerMethodInfo info) {
				return configurer.shouldIncludeMethod(local, info);
			}
		};
	}

	// Returns null for null or empty input and returns / unchanged. Otherwise it adds a leading
	// slash and adds or removes the trailing one according to needEnd: api/ with false gives /api,
	// and api with true gives /api/.
	static String normalPath(String path, boolean needEnd) {
		if (path ==null || path.length() == 0) {
			return null;
		}
		if(path.equals("/")) {
			return path;
		}
		if(!path.startsWith("/")) {
			path = "/" + path;
		}
		if(path.endsWith("/")) {
			if(!needEnd) {
				path = path.substring(0, path.length() - 1);
			}
		} else {
			if(needEnd) {
				path = path + "/";
			}
		}
		return path;
	}
}
