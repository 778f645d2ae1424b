/*
 * Describes a controller route that a MappingExtender may extend: its base name and its handler
 * method.
 */
package net.sf.ixririo.spring.web.mapping;

import org.springframework.web.method.HandlerMethod;

public interface OriginalMapping {

	/**
	 * 扩展路由的基础路由名称
	 */
	String getBaseName();

	/**
	 * 当前路由对应的{@link HandlerMethod}方法
	 */
	HandlerMethod getHandlerMethod();
}
