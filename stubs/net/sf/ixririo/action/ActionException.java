/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.action;

/**
 * Thrown by an action (a handler) to answer with a fault code and text.
 */
public class ActionException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String faultCode;
	private final String faultString;

	public ActionException(String faultCode, String faultString) {
		super(faultCode + ": " + faultString);
		this.faultCode = faultCode;
		this.faultString = faultString;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		return faultString;
	}
}
