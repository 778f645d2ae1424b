/*
 * Builds API documentation responses from the application's Spring MVC request mappings. On first
 * use it scans every mapped handler method once, asks each ApiDocInfoExtractor for handler and
 * method labels, and caches the methods that received both. Each request then resolves a locale
 * and filters and sorts a copy of that cache through the ApiDocConfigurer. The result goes to the
 * named ApiDocListBuilder, or for detail pages through that list builder's method selection to the
 * named ApiDocDetailBuilder. Unknown list or detail names fall back to the list or start page, and
 * the URL helpers build links under the configurer's base path.
 */
package net.sf.ixririo.spring.web.impl;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.ixririo.spring.support.DynamicFormPort;
import net.sf.ixririo.spring.web.apidoc.ApiDocConfigurer;
import net.sf.ixririo.spring.web.apidoc.ApiDocDetailBuilder;
import net.sf.ixririo.spring.web.apidoc.ApiDocInfoExtractor;
import net.sf.ixririo.spring.web.apidoc.ApiDocListBuilder;
import net.sf.ixririo.spring.web.apidoc.BuildDetailRequest;
import net.sf.ixririo.spring.web.apidoc.BuildListRequest;
import net.sf.ixririo.spring.web.apidoc.DetailHandleMethods;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodInfo;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodRequest;
import net.sf.ixririo.spring.web.apidoc.builder.BuilderHelper;
import net.sf.ixririo.util.FormUtils;
import net.sf.ixririo.util.I18NTexts;

import org.springframework.http.ResponseEntity;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.UriComponentsBuilder;

public class ApiDocBuilder {

	/**
	 * Extractors are consulted in list order, and labels from later ones are merged over earlier
	 * ones.
	 */
	private List<ApiDocInfoExtractor> apiDocInfoExtractors = Collections.EMPTY_LIST;
	private List<ApiDocListBuilder> apiDocListBuilders = Collections.EMPTY_LIST;
	private List<ApiDocDetailBuilder> apiDocDetailBuilders = Collections.EMPTY_LIST;
	private DynamicFormPort dynamicFormPort;
	private RequestMappingHandlerMapping requestMappingHandlerMapping;
	
	/**
	 * Lazily filled cache of labelled handler methods, built once by createHandlerMethodInfos and
	 * shared by all configurers and locales; null means the mappings have not been scanned yet.
	 */
	private List<InnerHandlerMethodInfo> handlerMethodInfos = null;
	
	public List<ApiDocInfoExtractor> getApiDocInfoExtractors() {
		return apiDocInfoExtractors;
	}
	public void setApiDocInfoExtractors(
			List<ApiDocInfoExtractor> apiDocExtractors) {
		this.apiDocInfoExtractors = apiDocExtractors;
	}
	public List<ApiDocListBuilder> getApiDocListBuilders() {
		return apiDocListBuilders;
	}
	/**
	 * Stores a new list sorted by ascending getOrder, so the start page picks the lowest-ordered
	 * builder that qualifies.
	 */
	public void setApiDocListBuilders(List<ApiDocListBuilder> apiDocListBuilders) {
		this.apiDocListBuilders = apiDocListBuilders.stream()
				.sorted(Comparator.comparing(b -> b.getOrder()))
				.collect(Collectors.toList());
	}
	public List<ApiDocDetailBuilder> getApiDocDetailBuilders() {
		return apiDocDetailBuilders;
	}
	public void setApiDocDetailBuilders(
			List<ApiDocDetailBuilder> apiDocDetailBuilders) {
		this.apiDocDetailBuilders = apiDocDetailBuilders;
	}
	public DynamicFormPort getFormPort() {
		return dynamicFormPort;
	}
	public void setFormPort(DynamicFormPort dynamicFormPort) {
		this.dynamicFormPort = dynamicFormPort;
	}
	public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
		return requestMappingHandlerMapping;
	}
	public void setRequestMappingHandlerMapping(
			RequestMappingHandlerMapping requestMappingHandlerMapping) {
		this.requestMappingHandlerMapping = requestMappingHandlerMapping;
	}
	
	/**
	 * Renders the start page: the configured default list if a builder has that name, otherwise
	 * the first builder in order whose label for the JVM default locale is non-null. A configurer
	 * without a base path gets a plain text notice instead.
	 */
	public ResponseEntity buildDefault(ApiDocConfigurer docConfigurer, Map<String, String> params) {
		if(docConfigurer.getBasePath() == null) {
			return ResponseEntity.ok().body("Not configure ApiDoc");
		}
		// A configured default list that no builder has counts as none.
		String home = apiDocListBuilders.stream().map(b -> b.getName())
				.filter(n -> n.equals(docConfigurer.getDefaultList())).findFirst().orElse(null);
		if(home == null) {
			home = apiDocListBuilders.stream().filter(b -> b.getLabel(Locale.getDefault()) != null)
					.map(b -> b.getName())
					.findFirst().orElse(null);
		}
		if(home == null) {
			return ResponseEntity.ok().body("No ApiDoc list builder available");
		}
		
		return buildList(docConfigurer, home, params);
	}
	
	/**
	 * Renders the list named by the path. An unknown name falls back to buildDefault, which only
	 * passes the name of an existing builder back here, so the two calls do not loop.
	 */
	public ResponseEntity buildList(ApiDocConfigurer docConfigurer, String list, Map<String, String> params) {
		ApiDocListBuilder builder = apiDocListBuilders.stream()
				.filter(b -> b.getName().equals(list))
				.findFirst().orElse(null);
		if(builder == null) {
			return buildDefault(docConfigurer, params);
		}
		
		// Scans the mappings on first use only; later calls reuse the cache.
		if(handlerMethodInfos == null) {
			createHandlerMethodInfos();
		}

		Locale locale = getParamLocale(docConfigurer, params);
		
		BuildListRequest request = createBuildListRequest(docConfigurer, locale, params);
		
		return builder.buildList(request);
	}
	
	/**
	 * Renders one detail page, with fallbacks from coarse to fine: an unknown list name gives the
	 * start page, and an unknown detail name or a list builder that selects no methods gives the
	 * list page.
	 */
	public ResponseEntity buildDetail(ApiDocConfigurer docConfigurer, String list, String detail, Map<String, String> params) {
		ApiDocListBuilder builder = apiDocListBuilders.stream()
				.filter(b -> b.getName().equals(list))
				.findFirst().orElse(null);
		if(builder == null) {
			return buildDefault(docConfigurer, params);
		}
		
		Locale locale = getParamLocale(docConfigurer, params);
		
		ApiDocDetailBuilder detailBuilder = apiDocDetailBuilders.stream()
				.filter(b -> b.getName().equals(detail))
				.findFirst().orElse(null);
		if(detailBuilder == null) {
			return buildList(docConfigurer, list, params);
		}
		
		if(handlerMethodInfos == null) {
			createHandlerMethodInfos();
		}

		// The list builder picks the detail's methods from all included methods and reads the
		// request parameters through methodReq.
		List<HandlerMethodInfo> infos = createMethodInfos(docConfigurer, locale);
		
		HandlerMethodRequest methodReq = new HandlerMethodRequest(){

			public Locale getLocale() {
				return locale;
			}

			public String getParameter(String key) {
				return params.get(key);
			}

			public List<HandlerMethodInfo> getMethodInfos() {
				return infos;
			}
			
		};
		
		DetailHandleMethods methods = builder.getDetailHandleMethods(methodReq);
		if(methods == null || methods.getMethodInfos().isEmpty()) {
			return buildList(docConfigurer, list, params);
		}
		
		// The selection is sorted in place by localized label, the same order the list pages use.
		sortMethodInfos(methods.getMethodInfos(), locale);
		
		BuildDetailRequest detailReq = new BuildDetailRequest() {
			
			public Locale getLocale() {
				return locale;
			}
			
			public String getDetailTitle() {
				return methods.getDetailTitle();
			}
			
			public ApiDocConfigurer getApiDocConfigurer() {
				return docConfigurer;
			}
			
			public List<HandlerMethodInfo> getMethodInfos() {
				return methods.getMethodInfos();
			}
			
			public String getParameter(String key) {
				return params.get(key);
			}
		};
		
		return detailBuilder.buildDetail(detailReq);
	}
	
	private synchronized void createHandlerMethodInfos() {
		if(handlerMethodInfos != null) {
			return;
		}
		
		if(apiDocInfoExtractors == null) {
			handlerMethodInfos = Collections.EMPTY_LIST;
			return;
		}
		
		handlerMethodInfos = 
				requestMappingHandlerMapping.getHandlerMethods()
				.entrySet()
				.stream()
				.map(en -> {
					RequestMappingInfo key = en.getKey();
					HandlerMethod method = en.getValue();
					I18NTexts handlerLabel = null;
					I18NTexts methodLabel = null;
					
					for(int e = 0; e < apiDocInfoExtractors.size() ; e ++) {
						ApiDocInfoExtractor ext = apiDocInfoExtractors.get(e);
						I18NTexts handlerText = ext.extractHandlerLabel(method);
						I18NTexts methodText = ext.extractMethodLabel(method);
						if(handlerText != null) {
							if(handlerLabel == null) {
								handlerLabel = handlerText;
							} else {
								handlerLabel.putAll(handlerText);
							}
						}
						if(methodText != null) {
							if(methodLabel == null) {
								methodLabel = methodText;
							} else {
								methodLabel.putAll(methodText);
							}
						}
					}
					
					InnerHandlerMethodInfo info = new InnerHandlerMethodInfo();
					info.requestMappingInfo = key;
					info.handlerMethod = method;
					info.handlerLabel = handlerLabel;
					info.methodLabel = methodLabel;
					info.deprecated = method.getBeanType().getAnnotation(Deprecated.class) != null
							|| method.getMethodAnnotation(Deprecated.class) != null;
					
					// Only the first path pattern is kept as the displayed path; with none,
					// handlerPath stays null.
					Set<String> values = key.getPathPatternsCondition().getPatternValues();
					if(!values.isEmpty()) {
						info.handlerPath = values.iterator().next();
					}
					return info;
				})
				.filter(i -> i.handlerLabel != null && i.methodLabel != null)
				.collect(Collectors.toList());
	}
	
	/**
	 * Detail builders are offered in order of their label for the request locale, compared with a
	 * Collator for that locale.
	 */
	private BuildListRequest createBuildListRequest(ApiDocConfigurer docConfigurer, Locale locale, Map<String, String> params) {
		List<HandlerMethodInfo> infos = createMethodInfos(docConfigurer, locale);
		
		List<ApiDocDetailBuilder> detailBuilders = 
				apiDocDetailBuilders.stream()
				.sorted((b1, b2) -> 
					localeCompare(locale, b1.getLabel(locale), b2.getLabel(locale)))
				.collect(Collectors.toList());
		
		
		return new BuildListRequest() {

			public Locale getLocale() {
				return locale;
			}
			
			public ApiDocConfigurer getApiDocConfigurer() {
				return docConfigurer;
			}

			public String getParameter(String key) {
				return params.get(key);
			}

			// Example: base path /doc, list tree and detail json give the path /doc/tree/json,
			// with the parameters appended by BuilderHelper.
			public String createDetailUrl(String list, String detail, Map<String, String> parameters) {
				return createUrl(
						UriComponentsBuilder.fromPath(docConfigurer.getBasePath() + "/" + list + "/" + detail), 
						parameters);
			}

			public List<ApiDocDetailBuilder> getDetailBuilders() {
				return detailBuilders;
			}

			public List<HandlerMethodInfo> getMethodInfos() {
				return infos;
			}
			
		};
	}
	
	public String createIndexUrl(ApiDocConfigurer docConfigurer, Map<String, String> parameters) {
		return createUrl(UriComponentsBuilder.fromPath(docConfigurer.getBasePath()), parameters);
	}
	
	public String createListUrl(ApiDocConfigurer docConfigurer, String list, Map<String, String> parameters) {
		return createUrl(UriComponentsBuilder.fromPath(docConfigurer.getBasePath() + "/" + list), parameters);
	}
	
	public String createDetailUrl(ApiDocConfigurer docConfigurer, String list, String detail, Map<String, String> parameters) {
		return createUrl(
				UriComponentsBuilder.fromPath(docConfigurer.getBasePath() + "/" + list + "/" + detail), 
				parameters);
	}
	
	private String createUrl(UriComponentsBuilder builder, Map<String, String> parameters) {
		return BuilderHelper.appendQueryParams(builder, parameters).toUriString();
	}
	/**
	 * Copies the cached list, so the configurer's filter and the sort never alter the shared
	 * cache. The result holds only the methods the configurer includes for this locale.
	 */
	private List<HandlerMethodInfo> createMethodInfos(ApiDocConfigurer docConfigurer, Locale locale) {
		List<HandlerMethodInfo> infos = new ArrayList<>(handlerMethodInfos);
		infos = infos.stream().filter(i -> 
			docConfigurer.shouldIncludeMethod(locale, i))
			.collect(Collectors.toList());
		sortMethodInfos(infos, locale);
		return infos;
	}
	
	/**
	 * Orders by getHandlerMethodLabel for the locale, so /orders/create comes before /users/list,
	 * using the locale's Collator rules rather than plain String order.
	 */
	private void sortMethodInfos(List<HandlerMethodInfo> infos, Locale locale) {
		Comparator<HandlerMethodInfo> comparator = new Comparator<HandlerMethodInfo>(){

			public int compare(HandlerMethodInfo o1, HandlerMethodInfo o2) {
				return localeCompare(locale, o1.getHandlerMethodLabel(locale), o2.getHandlerMethodLabel(locale));
			}
		};
		infos.sort(comparator);
	}
	
	private int localeCompare(Locale locale, String str1, String str2) {
		return Collator.getInstance(locale).compare(str1, str2);
	}
	
	/**
	 * The locale comes from the locale parameter. If the configurer lists supported locales and
	 * this is not one of them, the first locale the set's iterator yields is used instead. An
	 * empty set accepts the parsed locale as is. Example: locale=fr with supported {en} gives en.
	 */
	private Locale getParamLocale(ApiDocConfigurer docConfigurer, Map<String, String> params) {
		Locale locale = FormUtils.parseLocale(params.get("locale"));
		Set<Locale> locales = docConfigurer.getApiLocales();
		if(locales.contains(locale)) {
			return locale;
		}
		return locales.isEmpty() ? locale : locales.iterator().next();
	}

	/**
	 * Ensures a leading "/" and strips a trailing "/".
	 */
	private static String normalLabel(String label) {
		if(!label.startsWith("/")) {
			label = "/" + label;
		}
		if(label.endsWith("/")) {
			label = label.substring(0, label.length() - 1);
		}
		return label;
	}
	
	/**
	 * Cached entry for one labelled handler method; its fields are set once during the scan.
	 */
	private static class InnerHandlerMethodInfo implements HandlerMethodInfo {
		RequestMappingInfo requestMappingInfo;
		HandlerMethod handlerMethod;
		I18NTexts handlerLabel;
		I18NTexts methodLabel;
		String handlerPath;
		boolean deprecated;
		
		public RequestMappingInfo getRequestMappingInfo() {
			return requestMappingInfo;
		}
		public HandlerMethod getHandlerMethod() {
			return handlerMethod;
		}
		public I18NTexts getHandlerLabel() {
			return handlerLabel;
		}
		public I18NTexts getMethodLabel() {
			return methodLabel;
		}
		
		/**
		 * Joins both labels after normalizing each; handler label users/ and method label list
		 * give /users/list.
		 */
		public String getHandlerMethodLabel(Locale locale) {
			return normalLabel(getHandlerLabel().getText(locale)) + normalLabel(getMethodLabel().getText(locale));
		}
		
		public String getHandlerMethodPath() {
			return handlerPath;
		}
		
		public boolean isDeprecated() {
			return deprecated;
		}
		
	}
}
