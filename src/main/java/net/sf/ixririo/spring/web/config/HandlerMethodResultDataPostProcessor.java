/*
 * Hook that receives a handler's ResultData together with the locale, web request and return type,
 * and returns the ResultData to use in its place.
 */
package net.sf.ixririo.spring.web.config;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.ResultData;

import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * 在处理返回数据前可处理一次
 */
public interface HandlerMethodResultDataPostProcessor {
	
	ResultData postProcessResultData(LocaleContext localeContext, NativeWebRequest webRequest, MethodParameter returnType, ResultData resultData);

}
