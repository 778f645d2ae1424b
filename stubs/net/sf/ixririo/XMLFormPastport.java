/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo;

import java.io.Serializable;
import java.util.Locale;

public interface XMLFormPastport extends Serializable {
	Locale getLocale();
}
