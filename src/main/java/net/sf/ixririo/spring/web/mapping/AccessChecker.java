/*
 * Decides whether a request may reach its handler; AccessHandlerInterceptor returns this result
 * from preHandle.
 */
package net.sf.ixririo.spring.web.mapping;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * 访问控制器
 */
public interface AccessChecker {
	boolean hasAccess(AccessContext ctx, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
