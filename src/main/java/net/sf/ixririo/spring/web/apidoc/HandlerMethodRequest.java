/*
 * Locale, request parameters and handler methods passed to
 * ApiDocListBuilder.getDetailHandleMethods.
 */
package net.sf.ixririo.spring.web.apidoc;

import java.util.List;
import java.util.Locale;

public interface HandlerMethodRequest {
	
	Locale getLocale();
	String getParameter(String name);
	List<HandlerMethodInfo> getMethodInfos();
}
