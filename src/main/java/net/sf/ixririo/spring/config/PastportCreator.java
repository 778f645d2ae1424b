package net.sf.ixririo.spring.config;

import net.sf.ixririo.XMLFormPastport;

/**
 * XMLFormPastport创建工厂
 */
@Deprecated
public interface PastportCreator {
    /**
     * 创建XMLFormPastport实例
     * 
     * @return
     */
    XMLFormPastport createPastport();
}
