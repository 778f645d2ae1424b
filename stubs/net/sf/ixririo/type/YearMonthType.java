/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.type;

public class YearMonthType {
	public static final String NAME = "yearmonth";
}
