/*
 * Named builder with a localized label that produces one detail response of a given media type
 * from a BuildDetailRequest.
 */
package net.sf.ixririo.spring.web.apidoc;

import java.util.Locale;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * 用于构造API文档的具体内容
 */
public interface ApiDocDetailBuilder<T> {
	String getName();
	String getLabel(Locale locale);
	MediaType getMediaType();
	ResponseEntity<T> buildDetail(BuildDetailRequest request);
}
