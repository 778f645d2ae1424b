package net.sf.ixririo.spring.config;

import net.sf.ixririo.XMLFormPastport;

/**
 * Single-method hook that builds the XMLFormPastport for Spring configuration.
 */
public interface ContextPastportCreator {

	/**
	 * Creates an XMLFormPastport instance for Spring container.
	 * @return An instance of XMLFormPastport.
	 */
	public abstract XMLFormPastport createPastport();

}
