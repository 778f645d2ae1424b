/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo;

import net.sf.ixririo.data.DataFormat;
import net.sf.ixririo.data.DataSource;
import net.sf.ixririo.data.mock.JSONDataMocker;
import net.sf.ixririo.form.XMLForm;

/**
 * The program's entry to forms and data.
 */
public interface XMLFormPort {
	XMLForm getForm(LocaleContext ctx, String formName);

	XMLForm getForm(LocaleContext ctx, Class<?> formClass);

	<T> T parseData(LocaleContext ctx, DataSource<T> source);

	<T> T formatData(LocaleContext ctx, DataFormat<T> format);

	String mockData(LocaleContext ctx, JSONDataMocker mocker);
}
