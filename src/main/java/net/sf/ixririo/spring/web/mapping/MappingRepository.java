/*
 * Looks up route information by name and lists route nodes, each resolved under a caller-supplied
 * locale context.
 */
package net.sf.ixririo.spring.web.mapping;

import java.util.List;

import net.sf.ixririo.LocaleContext;

/**
 * 路由信息仓库
 */
public interface MappingRepository {

	MappingInfo getMappingInfo(LocaleContext ctx, String name);

	List<MappingNode> getMappingNodes(LocaleContext ctx);

	List<MappingNode> getMappingNodes(LocaleContext ctx, String[] roles);

}
