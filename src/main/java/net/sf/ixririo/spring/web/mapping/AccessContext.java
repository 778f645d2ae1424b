/*
 * What an AccessChecker learns about a request: its locale context and its matched mapping.
 */
package net.sf.ixririo.spring.web.mapping;

import net.sf.ixririo.LocaleContext;

public interface AccessContext {
	
	/**
	 * locale上下文
	 */
	LocaleContext getLocaleContext();

	/**
	 * 路径匹配的一个访问信息对象
	 */
	MappingInfo getMappingInfo();
	
}
