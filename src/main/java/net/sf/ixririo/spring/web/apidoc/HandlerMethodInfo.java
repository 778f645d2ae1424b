/*
 * Describes one mapped Spring MVC handler method: its request mapping, the HandlerMethod,
 * handler-level and method-level labels, a label for a given locale, its path and a deprecation
 * flag.
 */
package net.sf.ixririo.spring.web.apidoc;

import java.util.Locale;

import net.sf.ixririo.util.I18NTexts;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public interface HandlerMethodInfo {

	static final String LABEL_SEPARATOR = "/";
	
	RequestMappingInfo getRequestMappingInfo();
	
	HandlerMethod getHandlerMethod();
	
	/**
     * Returns handler-level description.
     */
	I18NTexts getHandlerLabel();

	/**
     * Returns method-level description.
     */
	I18NTexts getMethodLabel();
	
	String getHandlerMethodLabel(Locale locale);
	
	String getHandlerMethodPath();
	
	boolean isDeprecated();
	
	
	
}
