/*
 * Contract for producing localized handler and method description text from a Spring
 * HandlerMethod.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.Locale;

import org.springframework.web.method.HandlerMethod;

public interface HtmlDetailExtractor {

    public String extractHandlerDescription(Locale locale, HandlerMethod method);

    public String extractMethodDescription(Locale locale, HandlerMethod method);

}
