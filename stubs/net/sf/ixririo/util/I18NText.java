/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.util;

import java.util.Locale;

public class I18NText {
	private final Locale locale;
	private final String text;

	public I18NText(Locale locale, String text) {
		this.locale = locale;
		this.text = text;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getText() {
		return text;
	}
}
