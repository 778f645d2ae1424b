/*
 * Supplies fault entries per configurer and locale; HtmlMethodFaultListBuilder merges every bean's
 * list and treats a null result as empty.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.List;
import java.util.Locale;

import net.sf.ixririo.spring.web.apidoc.ApiDocConfigurer;

public interface MethodFaultInfoProvider {
	List<MethodFaultInfo> getMethodFaultInfos(ApiDocConfigurer configurer, Locale locale);
}
