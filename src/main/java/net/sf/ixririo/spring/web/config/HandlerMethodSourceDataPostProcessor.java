/*
 * Hook that receives submitted SourceData with the locale, web request and target method, and
 * returns the SourceData that processing continues with.
 */
package net.sf.ixririo.spring.web.config;

import java.lang.reflect.Method;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.SourceData;

import org.springframework.web.context.request.NativeWebRequest;

/**
 * 在提交的内容处理前先处理一下内容
 */
public interface HandlerMethodSourceDataPostProcessor {
	
	SourceData postProcessSourceData(LocaleContext localeContext, NativeWebRequest webRequest, Method targetMethod, SourceData sourceData);

}
