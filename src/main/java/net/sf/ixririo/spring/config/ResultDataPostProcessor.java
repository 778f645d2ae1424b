package net.sf.ixririo.spring.config;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.ResultData;

/**
 * result data post process, support result modifing or checking on this method
 */
public interface ResultDataPostProcessor {
    /**
     * result data post process
     * 
     * @param localeContext
     * @param resultValue
     * @return
     */
    ResultData postProcessResultData(LocaleContext localeContext, ResultData resultValue);
}
