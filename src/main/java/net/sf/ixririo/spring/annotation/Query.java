package net.sf.ixririo.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * xml form query criteria mark
 */
@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Query {
    /**
     * whether to apply to criteria on paging query
     * 
     * @return
     */
    boolean value() default true;
}
