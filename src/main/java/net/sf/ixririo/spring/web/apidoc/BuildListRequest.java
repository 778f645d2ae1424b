/*
 * Inputs for a list build, including the available detail builders and the handler methods, plus a
 * way to form links to details.
 */
package net.sf.ixririo.spring.web.apidoc;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface BuildListRequest {
	
	public static final String LOCALE_PARAMETER = "locale";

	Locale getLocale();
	String getParameter(String name);
	ApiDocConfigurer getApiDocConfigurer();
	List<ApiDocDetailBuilder> getDetailBuilders();
	List<HandlerMethodInfo> getMethodInfos();

	String createDetailUrl(String builderName, String detailKey, Map<String,String> parameterMap);
}
