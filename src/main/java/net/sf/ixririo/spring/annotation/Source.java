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
public @interface Source {
    /**
     * source form
     *
     * @return
     */
    String form() default "";

    /**
     * source form domain type (binding domain object type)
     * 
     * @return
     */
    @SuppressWarnings("rawtypes")
    Class value() default Class.class;

    /**
     * source data min size
     * 
     * @return
     */
    int min() default 1;

    /**
     * source data max size
     *
     * @return
     */
    int max() default Integer.MAX_VALUE;

    /**
     * skip names the form does not have
     *
     * @return
     */
    boolean lenient() default false;
}
