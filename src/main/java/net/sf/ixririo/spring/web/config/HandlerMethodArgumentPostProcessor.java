package net.sf.ixririo.spring.web.config;

import java.lang.reflect.Method;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.SourceData;

import org.springframework.web.context.request.NativeWebRequest;

/**
 * handler method argument post processor, support method argument modifing or checking on this method
 */
public interface HandlerMethodArgumentPostProcessor {
    /**
     * handler method source data post process
     * 
     * @param localeContext
     * @param nativeWebRequest
     * @param method
     * @param sourceData
     * @return
     */
    SourceData postProcessArgument(LocaleContext localeContext, NativeWebRequest nativeWebRequest, Method method, SourceData sourceData);
}
