package net.sf.ixririo.spring.web.mapping;

import java.util.Locale;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;

/**
 * access mapping of a handler method
 */
public interface AccessMapping {
	/**
	 * name
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * label
	 * 
	 * @return
	 */
	public String getLabel();

	/**
	 * label
	 * 
	 * @param locale
	 * @return
	 */
	public String getLabel(Locale locale);

	/**
	 * roles
	 * 
	 * @return
	 */
	public Set<String> getRoles();

	/**
	 * request method
	 * 
	 * @return
	 */
	public RequestMethod getRequestMethod();

	/**
	 * handler method
	 * 
	 * @return
	 */
	public HandlerMethod getHandlerMethod();
}
