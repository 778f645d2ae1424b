package net.sf.ixririo.spring.web.apidoc;

import net.sf.ixririo.util.I18NTexts;

import org.springframework.web.method.HandlerMethod;

public interface ApiDocInfoExtractor {
	
	/**
	 * Extracts handler level information.
	 */
	I18NTexts extractHandlerLabel(HandlerMethod handlerMethod);
	/**
	 * Extracts method level information.
	 */
	I18NTexts extractMethodLabel(HandlerMethod handlerMethod);
	
}
