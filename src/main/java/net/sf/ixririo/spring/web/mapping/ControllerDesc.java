package net.sf.ixririo.spring.web.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * controller描述
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ControllerDesc {

	/**
	 * controller的描述
	 */
	String[] label();

	/**
	 * 路由方法权限，默认为空(没有权限)
	 */
	String[] role() default {};

	/**
	 * 当前路由方法角色组编码
	 */
	String[] leader() default {};
}
