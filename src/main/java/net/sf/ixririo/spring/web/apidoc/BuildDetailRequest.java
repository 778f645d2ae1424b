/*
 * Inputs for one detail build: locale, title, configurer, request parameters and the selected
 * handler methods.
 */
package net.sf.ixririo.spring.web.apidoc;

import java.util.List;
import java.util.Locale;

public interface BuildDetailRequest {

	Locale getLocale();
	String getDetailTitle();
	ApiDocConfigurer getApiDocConfigurer();
	String getParameter(String name);
	List<HandlerMethodInfo> getMethodInfos();

}
