package net.sf.ixririo.spring.web.mapping;

import org.springframework.web.method.HandlerMethod;

/**
 * 路由名称生成器
 */
public interface MappingNameGenerator {

	/**
	 * 路由名称：最基本的访问名称
	 */
	String buildMappingName(HandlerMethod hm);
}
