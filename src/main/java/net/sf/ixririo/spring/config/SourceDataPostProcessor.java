package net.sf.ixririo.spring.config;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.SourceData;

/**
 * source data post process, support source modifing or checking on this method
 */
public interface SourceDataPostProcessor {
    /**
     * source data post process
     * 
     * @param localeContext
     * @param sourceData
     * @return
     */
    SourceData postProcessSourceData(LocaleContext localeContext, SourceData sourceData);
}
