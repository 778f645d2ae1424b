/*
 * Spring configuration that wires the API documentation feature. It imports the bundled list
 * builders, detail builders and extractors, and collects all beans of those types into one
 * ApiDocBuilder. After startup it registers GET endpoints for each ApiDocConfigurer bean on the
 * existing request mapping handler mapping. Each endpoint is served by an ApiDocController bound
 * to its configurer, which forwards to the shared ApiDocBuilder.
 */
package net.sf.ixririo.spring.web.impl;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.ixririo.spring.support.DynamicFormPort;
import net.sf.ixririo.spring.web.apidoc.ApiDocConfigurer;
import net.sf.ixririo.spring.web.apidoc.ApiDocDetailBuilder;
import net.sf.ixririo.spring.web.apidoc.ApiDocInfoExtractor;
import net.sf.ixririo.spring.web.apidoc.ApiDocListBuilder;
import net.sf.ixririo.spring.web.apidoc.builder.BuilderHelper;
import net.sf.ixririo.spring.web.apidoc.builder.HtmlCategoryBuilder;
import net.sf.ixririo.spring.web.apidoc.builder.HtmlFieldJsonArrayDetailBuilder;
import net.sf.ixririo.spring.web.apidoc.builder.HtmlFieldTableDetailBuilder;
import net.sf.ixririo.spring.web.apidoc.builder.HtmlFormJsonDetailBuilder;
import net.sf.ixririo.spring.web.apidoc.builder.HtmlListBuilder;
import net.sf.ixririo.spring.web.apidoc.builder.HtmlMethodFaultListBuilder;
import net.sf.ixririo.spring.web.apidoc.builder.HtmlTreeBuilder;
import net.sf.ixririo.spring.web.apidoc.builder.PostmanDetailBuilder;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
@Import({
	BuilderHelper.class,
	HtmlCategoryBuilder.class,
	HtmlListBuilder.class,
	HtmlTreeBuilder.class,
	HtmlFieldTableDetailBuilder.class,
	PostmanDetailBuilder.class,
	HtmlFieldJsonArrayDetailBuilder.class,
	HtmlFormJsonDetailBuilder.class,
	HtmlMethodFaultListBuilder.class,
	FormExceptionMethodFaultInfoProvider.class,
	MappingDescApiDocInfoExtractor.class
})
public class ApiDocConfiguration {

	@Autowired(required=true)
	private DynamicFormPort xmlFormPort;
	
	@Autowired(required=true)
	FormDataWebProcessor formDataWebProcessor;
	
	// Optional: with no beans of a type, the empty list stays and the builder has nothing of that
	// kind.
	@Autowired(required=false)
	private List<ApiDocInfoExtractor> apiDocInfoExtractors = Collections.emptyList();
	@Autowired(required=false)
	private List<ApiDocListBuilder> apiDocListBuilders = Collections.emptyList();
	@Autowired(required=false)
	private List<ApiDocDetailBuilder> apiDocDetailBuilders = Collections.emptyList();
	
	@Autowired(required=true)
	private RequestMappingHandlerMapping requestMappingHandlerMapping;
	
	// List builders are sorted by order inside the setter; the other lists keep their injection
	// order.
	@Bean
	public ApiDocBuilder apiDocBuilder(ApplicationContext applicationContext) {
		ApiDocBuilder builder = new ApiDocBuilder();
		builder.setApiDocDetailBuilders(apiDocDetailBuilders);
		builder.setApiDocInfoExtractors(apiDocInfoExtractors);
		builder.setApiDocListBuilders(apiDocListBuilders);
		builder.setFormPort(xmlFormPort);
		builder.setRequestMappingHandlerMapping(requestMappingHandlerMapping);
		
		return builder;
	}
	
	// Runs once when this bean is initialized. Each ApiDocConfigurer bean with a non-empty base
	// path gets three GET mappings: the base path for the start page, base path/{list} and base
	// path/{list}/{detail}. A configurer whose normalized base path is already registered is
	// skipped, so the first one met keeps it; doc and /doc/ both normalize to /doc.
	@Bean
	public InitializingBean registerApiDocController(ApplicationContext applicationContext) {
		return new InitializingBean() {

			public void afterPropertiesSet() throws Exception {
				Set<String> addedPath = new HashSet<String>();
				
				
				// The single shared ApiDocBuilder bean; every controller uses it and its method
				// cache.
				ApiDocBuilder builder = applicationContext.getBean(ApiDocBuilder.class);
				
				applicationContext.getBeansOfType(ApiDocConfigurer.class)
				.values()
				.forEach(apiDocConfigurer -> {
					String basePath = ApiDocController.normalPath(apiDocConfigurer.getBasePath(), false);
					if(basePath == null) {
						return;
					}
					if(addedPath.contains(basePath)) {
						return;
					}
					
					addedPath.add(basePath);
					
					ApiDocController controller = new ApiDocController(apiDocConfigurer, builder);
					
					Method defaultMethod ;
					Method listMethod ;
					Method detailMethod ;
					
					// The lookups must match ApiDocController's method signatures exactly; a
					// mismatch aborts startup with an IllegalArgumentException.
					try {
						defaultMethod = ApiDocController.class.getDeclaredMethod("buildDefault", Locale.class, Map.class);
						listMethod = ApiDocController.class.getDeclaredMethod("buildList", String.class, Map.class);
						detailMethod = ApiDocController.class.getDeclaredMethod("buildDetail", String.class, String.class,
								Map.class);
					} catch (Exception e) {
						throw new IllegalArgumentException(e);
					}
					

					// Gives the new mappings the handler mapping's own pattern parser, so they are
					// matched the same way as the mappings it already holds.
					RequestMappingInfo.BuilderConfiguration cfg = new RequestMappingInfo.BuilderConfiguration();
					cfg.setPatternParser(requestMappingHandlerMapping.getPatternParser());
					
					RequestMappingInfo homeMap = RequestMappingInfo.paths(basePath)
							.methods(RequestMethod.GET)
							.options(cfg)
							.build();
					
					requestMappingHandlerMapping.registerMapping(homeMap, controller, defaultMethod);
					
					RequestMappingInfo listMap = RequestMappingInfo.paths(basePath + "/{list}")
							.methods(RequestMethod.GET)
							.options(cfg)
							.build();
					
					requestMappingHandlerMapping.registerMapping(listMap, controller, listMethod);
					
					RequestMappingInfo detailMap = RequestMappingInfo.paths(basePath + "/{list}/{detail}")
							.methods(RequestMethod.GET)
							.options(cfg)
							.build();
					
					requestMappingHandlerMapping.registerMapping(detailMap, controller, detailMethod);
					
					
				});
				
			}
			
		};
	}
	
	
}
