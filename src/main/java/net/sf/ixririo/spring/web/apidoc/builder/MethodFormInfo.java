/*
 * Describes a handler method's input and result forms and classes; PostmanDetailBuilder mocks
 * request bodies from the input form.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import net.sf.ixririo.data.SourceType;
import net.sf.ixririo.form.XMLForm;

public interface MethodFormInfo {

	// 参数
	XMLForm getSourceForm();

	Class getSourceClass();

	SourceType getSourceType();

	// 结果
	XMLForm getResultForm();

	Class getResultClass();

	boolean isSingleResult();
}
