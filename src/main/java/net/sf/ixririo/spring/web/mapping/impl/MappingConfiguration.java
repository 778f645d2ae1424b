/*
 * Spring configuration that wires the route-access pieces. It builds a MappingRepositoryImpl from
 * the application context and an optional MappingNameGenerator, then builds an
 * AccessHandlerInterceptor on that repository. It imports MappingConfigurerAdapter, which
 * registers the interceptor with Spring MVC. The three collaborators injected with required=false
 * stay null when no bean exists.
 */
package net.sf.ixririo.spring.web.mapping.impl;

import net.sf.ixririo.resolver.HttpServletLocaleContextResolver;
import net.sf.ixririo.spring.web.mapping.AccessChecker;
import net.sf.ixririo.spring.web.mapping.MappingNameGenerator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(MappingConfigurerAdapter.class)
public class MappingConfiguration {

	/**
	 * Without an AccessChecker bean the interceptor lets every request through.
	 */
	@Autowired(required = false)
	private AccessChecker accessChecker;

	@Autowired(required = false)
	private MappingNameGenerator mappingNameGenerator;

	@Autowired(required = false)
	private HttpServletLocaleContextResolver httpRequestLocaleContextResolver;

	@Autowired
	private ApplicationContext applicationContext;

	@Bean
	public MappingRepositoryImpl mappingRepository() {
		MappingRepositoryImpl impl = new MappingRepositoryImpl();
		impl.setApplicationContext(applicationContext);
		// A null generator is passed through unchanged when no bean exists.
		impl.setMappingNameGenerator(mappingNameGenerator);
		return impl;
	}

	@Bean
	public AccessHandlerInterceptor AccessHandlerInterceptor(MappingRepositoryImpl rep) {
		AccessHandlerInterceptor acc = new AccessHandlerInterceptor();
		acc.setMappingRepository(rep);
		acc.setAccessController(accessChecker);
		// The resolver is overridden only when one exists, so otherwise the interceptor keeps the
		// default request-locale resolver set in its constructor.
		if (httpRequestLocaleContextResolver != null)
			acc.setHttpRequestLocaleContextResolver(httpRequestLocaleContextResolver);
		return acc;
	}
}
