/*
 * Mutable holder pairing a detail title with its handler methods, as returned by
 * ApiDocListBuilder.getDetailHandleMethods; both fields stay null until set, and the list is
 * stored as given.
 */
package net.sf.ixririo.spring.web.apidoc;

import java.util.List;

public class DetailHandleMethods {
	
	private String detailTitle;
	private List<HandlerMethodInfo> methodInfos;
	
	public String getDetailTitle() {
		return detailTitle;
	}
	
	public void setDetailTitle(String detailTitle) {
		this.detailTitle = detailTitle;
	}

	public List<HandlerMethodInfo> getMethodInfos() {
		return methodInfos;
	}
	
	public void setMethodInfos(List<HandlerMethodInfo> methodInfos) {
		this.methodInfos = methodInfos;
	}

}
