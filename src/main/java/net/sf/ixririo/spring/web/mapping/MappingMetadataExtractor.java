/*
 * Derives a MappingMetadata for a single handler method.
 */
package net.sf.ixririo.spring.web.mapping;

import org.springframework.web.method.HandlerMethod;

public interface MappingMetadataExtractor {

	MappingMetadata extractMappingMetadata(HandlerMethod hm);
}
