package net.sf.ixririo.spring.support;

import net.sf.ixririo.data.SourceData;

/**
 * Implemented by objects that are handed a SourceData through setSourceData.
 */
public interface SourceDataHolder {
    /**
     * Set source data
     * 
     * @param sourceData
     */
    public void setSourceData(SourceData sourceData);
}
