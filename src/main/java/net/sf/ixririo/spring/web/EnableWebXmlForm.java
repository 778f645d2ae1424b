/*
 * Runtime annotation for configuration types that imports SpringMvcConfigurerAdapter into the
 * context and carries a compact value, -1 by default, and a version, 2.0 by default.
 */
package net.sf.ixririo.spring.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.sf.ixririo.spring.web.config.SpringMvcConfigurerAdapter;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(SpringMvcConfigurerAdapter.class)
public @interface EnableWebXmlForm {
	int compact() default -1;
	String version() default "2.0";
}
