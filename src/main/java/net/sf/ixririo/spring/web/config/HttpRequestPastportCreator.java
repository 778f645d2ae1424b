package net.sf.ixririo.spring.web.config;

import jakarta.servlet.http.HttpServletRequest;

import net.sf.ixririo.XMLFormPastport;

/**
 * XMLFormPastport创建工厂
 */
@Deprecated
public interface HttpRequestPastportCreator {
    /**
     * 创建XMLFormPastport实例
     * 
     * @param request
     * @return
     */
    XMLFormPastport createPastport(HttpServletRequest request);
}
