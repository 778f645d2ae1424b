/*
 * Named builder of an API doc list response that also selects the handler methods behind a detail;
 * getOrder defaults to 0, between the two precedence bounds.
 */
package net.sf.ixririo.spring.web.apidoc;

import java.util.Locale;

import org.springframework.http.ResponseEntity;

public interface ApiDocListBuilder<T> {

	static final int HIGHEST_PRECEDENCE = Integer.MIN_VALUE;
	static final int LOWEST_PRECEDENCE = Integer.MAX_VALUE;

	String getName();
	String getLabel(Locale locale);
	ResponseEntity<T> buildList(BuildListRequest request);
	
	DetailHandleMethods getDetailHandleMethods(HandlerMethodRequest request);
	
	default int getOrder(){
		return 0;
	}
	
}
