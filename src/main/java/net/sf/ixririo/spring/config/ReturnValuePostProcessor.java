/*
 * Declares a single-method hook that receives a ResultData along with an XMLFormPastport, the web
 * request and the method's return-type metadata, and yields a ResultData in return.
 */
package net.sf.ixririo.spring.config;

import net.sf.ixririo.XMLFormPastport;
import net.sf.ixririo.data.ResultData;

import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * 函数返回值后置处理器。
 */
public interface ReturnValuePostProcessor {
    /**
     * Implementations may hand back the given returnValue or another ResultData; returnType is
     * Spring's MethodParameter describing the method's return value.
     */
    ResultData postProcessReturnValue(XMLFormPastport xmlFormPastport,
                                      NativeWebRequest webRequest,
                                      MethodParameter returnType,
                                      ResultData returnValue);
}
