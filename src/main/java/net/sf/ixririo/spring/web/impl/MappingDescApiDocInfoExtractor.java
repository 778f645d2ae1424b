/*
 * Reads documentation labels for the API docs from ControllerDesc on the handler's class and
 * MappingDesc on the handler method, and parses the label arrays into I18NTexts through FormUtils.
 * Both methods return null when the annotation is absent.
 */
package net.sf.ixririo.spring.web.impl;

import net.sf.ixririo.spring.web.apidoc.ApiDocInfoExtractor;
import net.sf.ixririo.spring.web.mapping.ControllerDesc;
import net.sf.ixririo.spring.web.mapping.MappingDesc;
import net.sf.ixririo.util.FormUtils;
import net.sf.ixririo.util.I18NTexts;

import org.springframework.web.method.HandlerMethod;

public class MappingDescApiDocInfoExtractor implements ApiDocInfoExtractor {

	@Override
	public I18NTexts extractHandlerLabel(HandlerMethod method) {
		// ControllerDesc is not marked @Inherited, so an annotation on a superclass of the bean
		// type is not found.
		ControllerDesc ctrlDesc = method.getBeanType().getAnnotation(ControllerDesc.class);
		if (ctrlDesc == null)
			return null;
		return FormUtils.parseI18NTexts(ctrlDesc.label());
	}

	@Override
	public I18NTexts extractMethodLabel(HandlerMethod method) {
		MappingDesc mapDesc = method.getMethod().getAnnotation(MappingDesc.class);
		if (mapDesc == null)
			return null;
		return FormUtils.parseI18NTexts(mapDesc.label());
	}
}
