/*
 * Registers the AccessHandlerInterceptor bean with Spring MVC; since no path patterns are added,
 * it applies to every handled request.
 */
package net.sf.ixririo.spring.web.mapping.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public class MappingConfigurerAdapter implements WebMvcConfigurer {

	@Autowired
	private AccessHandlerInterceptor accessHandlerInterceptor;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(accessHandlerInterceptor);
	}
}
