package net.sf.ixririo.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * return data annotation
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Result {
    /**
     * result form
     *
     * @return
     */
    String form() default "";

    /**
     * result form domain type
     * 
     * @return
     */
    @SuppressWarnings("rawtypes")
    Class value() default Class.class;

    /**
     * compact
     * 
     * @return
     */
    int compact() default -1;
}
