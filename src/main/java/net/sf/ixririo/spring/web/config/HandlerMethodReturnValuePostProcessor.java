package net.sf.ixririo.spring.web.config;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.ResultData;

import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * handler method return value post processor, support method return value modifing or checking on this method
 */
public interface HandlerMethodReturnValuePostProcessor {
    /**
     * handler method return value post process
     * 
     * @param localeContext
     * @param nativeWebRequest
     * @param returnTypeParam
     * @param resultValue
     * @return
     */
    ResultData postProcessReturnValue(LocaleContext localeContext, NativeWebRequest nativeWebRequest, MethodParameter returnTypeParam, ResultData resultValue);
}
