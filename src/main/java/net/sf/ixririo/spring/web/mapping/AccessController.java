package net.sf.ixririo.spring.web.mapping;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.sf.ixririo.LocaleContext;

/**
 * Access Controller interface
 * 
 */
public interface AccessController {
	/**
	 * check request, don't forget set response code
	 * 
	 * @param localeContext
	 * @param mapping
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public boolean checkPermission(LocaleContext localeContext, AccessMapping mapping, HttpServletRequest request,
			HttpServletResponse response) throws Exception;
}
