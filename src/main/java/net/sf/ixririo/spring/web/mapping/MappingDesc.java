package net.sf.ixririo.spring.web.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 路由信息
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MappingDesc {

	/**
	 * 路由的描述
	 */
	String[] label();

	/**
	 * 是否截断路由描述(>0则截取前n个字符，<0则截取后n个字符)
	 */
	int trimlabel() default 0;

	/**
	 * 路由方法角色，多个角色之间为OR关系，默认为空数组(没有角色)
	 */
	String[] role() default {};

	/**
	 * 当前路由方法角色组编码(多个角色之间为OR关系)
	 */
	String[] leader() default {};

	/**
	 * 当前路由方法角色组里所包含的路由方法编码(多个角色之间为OR关系)
	 */
	String[] members() default {};

	/**
	 * 是否是被角色组控制的项(即由其它项中影响某些属性的展示)<br>
	 * 当前项不可用的时候不显示
	 */
	boolean follower() default false;

	/**
	 * 路由扩展数量
	 */
	int extend() default 0;
}
