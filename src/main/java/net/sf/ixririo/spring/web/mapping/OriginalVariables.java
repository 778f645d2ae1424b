/*
 * Input to MappingExtender.getMapping: a base route name, the variable route values, and the
 * handler method behind them.
 */
package net.sf.ixririo.spring.web.mapping;

import org.springframework.web.method.HandlerMethod;

public interface OriginalVariables {

	/**
	 * 扩展路由的基础路由名称(非最终路由名称)
	 */
	String getBaseName();

	/**
	 * 变更路由(非{pathVariable}参数)
	 */
	String[] getVariables();

	/**
	 * 当前路由对应的{@link HandlerMethod}方法
	 */
	HandlerMethod getHandlerMethod();
}
