/*
 * Wires the library into Spring MVC: reads compact and version from the importing
 * @EnableWebXmlForm, builds a FormDataWebProcessor around the form port and the text-field
 * post-processors, and builds the LocaleContext argument resolver. The processor is then
 * registered in four roles: as exception resolver and message converter through the
 * WebMvcConfigurer callbacks, and as argument resolver and return value handler once all
 * singletons exist, when the handler adapter's lists are rebuilt with the library's entries in
 * front. Each step fetches the processor as a singleton bean from the context, so all roles share
 * one instance.
 */
package net.sf.ixririo.spring.web.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.ixririo.data.impl.ResultDataTextFieldPostProcessor;
import net.sf.ixririo.data.impl.SourceDataTextFieldPostProcessor;
import net.sf.ixririo.resolver.HttpServletLocaleContextResolver;
import net.sf.ixririo.resolver.LocaleContextResolver;
import net.sf.ixririo.spring.condition.ConditionalOnMissingBean;
import net.sf.ixririo.spring.config.TypeSupporter;
import net.sf.ixririo.spring.impl.TextFieldResolutionConfiguration;
import net.sf.ixririo.spring.support.DynamicFormPort;
import net.sf.ixririo.spring.web.EnableWebXmlForm;
import net.sf.ixririo.spring.web.impl.ApiDocConfiguration;
import net.sf.ixririo.spring.web.impl.FormDataWebProcessor;
import net.sf.ixririo.spring.web.impl.LocaleContextMethodArgumentResolver;
import net.sf.ixririo.spring.web.impl.LocaleHolderLocaleContextResolverImpl;
import net.sf.ixririo.spring.web.mapping.impl.MappingConfiguration;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Imported by {@link EnableWebXmlForm}: creates the form port (unless the application has one),
 * the form data processor and the LocaleContext argument resolver, and puts them first in Spring
 * MVC.
 */
@Configuration
@Import({ ApiDocConfiguration.class, MappingConfiguration.class, TextFieldResolutionConfiguration.class })
public class SpringMvcConfigurerAdapter implements WebMvcConfigurer, ImportAware, SmartInitializingSingleton {

	// Defaults kept when the importing class carries no @EnableWebXmlForm attributes; both are
	// copied into the processor.
	private int compact = -1;
	private String version = "2.0";

	@Autowired
	private ApplicationContext applicationContext;

	@Override
	public void setImportMetadata(AnnotationMetadata importMetadata) {
		// Spring calls this for the class whose import brought this configuration in; attrs is
		// null when that class has no @EnableWebXmlForm, and the casts rely on the annotation's
		// attribute types.
		Map<String, Object> attrs = importMetadata.getAnnotationAttributes(EnableWebXmlForm.class.getName());
		if (attrs != null) {
			compact = (Integer) attrs.get("compact");
			version = (String) attrs.get("version");
		}
	}

	// Skipped when the application defines any DynamicFormPort, a subclass included, as
	// SpringMvcConfigurerAdapterTest checks with AppFormPort.
	@Bean
	@ConditionalOnMissingBean(DynamicFormPort.class)
	public DynamicFormPort xmlformDynamicFormPort() {
		return new DynamicFormPort();
	}

	@Bean
	public FormDataWebProcessor xmlformFormDataWebProcessor(DynamicFormPort formPort,
			ObjectProvider<TypeSupporter> typeSupporters,
			SourceDataTextFieldPostProcessor sourceDataTextFieldPostProcessor,
			ResultDataTextFieldPostProcessor resultDataTextFieldPostProcessor,
			ObjectProvider<HandlerMethodSourceDataPostProcessor> sourceDataPostProcessors,
			ObjectProvider<HandlerMethodResultDataPostProcessor> resultDataPostProcessors,
			ObjectProvider<LocaleContextResolver> localeContextResolver,
			ObjectProvider<HttpServletLocaleContextResolver> httpServletLocaleContextResolver) {
		FormDataWebProcessor processor = new FormDataWebProcessor();
		processor.setFormPort(formPort);
		processor.setDataCompact(compact);
		processor.setDefaultVersion(version);
		// Supporters come in their declared order; when none exist the list is empty.
		processor.setTypeSupporters(typeSupporters.orderedStream().collect(Collectors.toList()));

		List<HandlerMethodSourceDataPostProcessor> sourceProcessors = new ArrayList<>();
		// The text-field step always runs first, ahead of any application post-processors, and
		// ignores the request and method it is given.
		sourceProcessors.add((ctx, request, method, data) -> sourceDataTextFieldPostProcessor.postProcessSourceData(ctx, data));
		sourceDataPostProcessors.orderedStream().forEach(sourceProcessors::add);
		processor.setHandlerMethodSourceDataPostProcessors(sourceProcessors);

		List<HandlerMethodResultDataPostProcessor> resultProcessors = new ArrayList<>();
		// Same order for results: text fields are resolved before the application's own result
		// post-processors see the data.
		resultProcessors.add((ctx, request, returnType, data) -> resultDataTextFieldPostProcessor.postProcessResultData(ctx, data));
		resultDataPostProcessors.orderedStream().forEach(resultProcessors::add);
		processor.setHandlerMethodResultDataPostProcessors(resultProcessors);

		// Resolvers are set only when such a bean exists; absent ones leave the processor
		// untouched.
		localeContextResolver.ifAvailable(processor::setLocaleContextResolver);
		httpServletLocaleContextResolver.ifAvailable(processor::setHttpServletLocaleContextResolver);
		return processor;
	}

	@Bean
	public LocaleContextMethodArgumentResolver xmlformLocaleContextMethodArgumentResolver(
			ObjectProvider<LocaleContextResolver> localeContextResolver,
			ObjectProvider<HttpServletLocaleContextResolver> httpServletLocaleContextResolver) {
		LocaleContextMethodArgumentResolver resolver = new LocaleContextMethodArgumentResolver();
		// Falls back to a LocaleHolderLocaleContextResolverImpl when the application defines no
		// LocaleContextResolver.
		resolver.setLocaleContextResolver(localeContextResolver.getIfAvailable(LocaleHolderLocaleContextResolverImpl::new));
		httpServletLocaleContextResolver.ifAvailable(resolver::setHttpServletLocaleContextResolver);
		return resolver;
	}

	@Override
	public void extendHandlerExceptionResolvers(List<HandlerExceptionResolver> resolvers) {
		// Index 0 puts the processor ahead of the resolvers already in the list, so it handles
		// exceptions before them.
		resolvers.add(0, applicationContext.getBean(FormDataWebProcessor.class));
	}

	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		converters.add(0, applicationContext.getBean(FormDataWebProcessor.class));
	}

	/**
	 * Spring MVC puts the resolvers and handlers added by configurers after its own, so both are
	 * put first here, once the handler adapter is built. The processor negotiates the response
	 * format as Spring MVC does.
	 */
	@Override
	public void afterSingletonsInstantiated() {
		FormDataWebProcessor processor = applicationContext.getBean(FormDataWebProcessor.class);
		processor.setContentNegotiationManager(
				applicationContext.getBean(RequestMappingHandlerMapping.class).getContentNegotiationManager());
		RequestMappingHandlerAdapter adapter = applicationContext.getBean(RequestMappingHandlerAdapter.class);
		// The processor comes first and the LocaleContext resolver second, ahead of every resolver
		// the adapter already has.
		adapter.setArgumentResolvers(first(adapter.getArgumentResolvers(), processor,
				applicationContext.getBean(LocaleContextMethodArgumentResolver.class)));
		adapter.setReturnValueHandlers(first(adapter.getReturnValueHandlers(), processor));
	}

	// Returns a new list with the items in order followed by the original entries; for [a, b] and
	// items p, l it gives [p, l, a, b], leaving the given list as it was.
	@SafeVarargs
	private static <T> List<T> first(List<T> list, T... items) {
		List<T> result = new ArrayList<>(Arrays.asList(items));
		result.addAll(list);
		return result;
	}
}
