package net.sf.ixririo.spring.web.mapping;

import java.util.Locale;
import java.util.Set;

/**
 * 路由映射基础信息
 */
public interface MappingInfo {

	/**
	 * 路由名称(访问Url对应的MappingName)
	 */
	String getName();

	/**
	 * 路由描述，默认为null
	 */
	String getLabel();

	/**
	 * 路由描述(支持多语言)
	 */
	String getLabel(Locale locale);

	/**
	 * 路由角色(多个角色之间为or关系)
	 */
	Set<String> getRoles();
}
