package net.sf.ixririo.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * xml form source parameter annotation
 */
@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Form {
    /**
     * source form
     *
     * @return
     */
    String name() default "";

    /**
     * source form domain type (binding domain object type)
     * 
     * @return
     */
    @SuppressWarnings("rawtypes")
    Class value() default Class.class;
}
