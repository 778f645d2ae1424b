/*
 * Hook for tuning generated API docs, with defaults of no base path, title, header or default list
 * (all null), only FormUtils.DEFAULT_LOCALE as API locale, and every handler method included.
 */
package net.sf.ixririo.spring.web.apidoc;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import net.sf.ixririo.util.FormUtils;

public interface ApiDocConfigurer {
	
	default String getBasePath(){
		return null;
	}
	
	default Set<Locale> getApiLocales(){
		return Collections.singleton(FormUtils.DEFAULT_LOCALE);
	}
	
	default String getApiTitle(Locale locale){
		return null;
	}
	
	default String getApiHeader(Locale locale){
		return null;
	}
	
	default String getDefaultList(){
		return null;
	}
	
	default boolean shouldIncludeMethod(Locale local, HandlerMethodInfo info){
		return true;
	}
	
}
