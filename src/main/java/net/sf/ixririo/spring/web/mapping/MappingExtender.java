package net.sf.ixririo.spring.web.mapping;

import java.util.List;

import net.sf.ixririo.LocaleContext;

/**
 * 路由扩展器<br>
 * 1.如果存在多个路由扩展器,则随机挑选一个使用(但其中只有一个起作用,否则可能出现混乱)<br>
 * 2.如果不存在路由扩展器,则使用默认的路由扩展器<br>
 * <br>
 * 注:路由扩展有两种模式:<br>
 * 1.针对已存在的个数的倍数进行扩展:{@link MappingExtender#getMapping(LocaleContext, OriginalVariables)}
 * 2.根据Controller原始路由来扩展指定个数的相同类型路由:{@link MappingExtender#extendMapping(LocaleContext, OriginalMapping)}<br>
 */
public interface MappingExtender {

	/**
	 * 获取新的扩展路由
	 * @param ctx 上下文
	 * @param vs 初始路由对象
	 */
	ExtendedMapping getMapping(LocaleContext ctx, OriginalVariables vs);

	/**
	 * 扩展新路由
	 * @param ctx 上下文
	 * @param om 初始路由对象
	 */
	List<ExtendedMapping> extendMapping(LocaleContext ctx, OriginalMapping om);
}
