/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.data;

import java.util.ArrayList;
import java.util.List;

import net.sf.ixririo.form.XMLForm;

/**
 * Items to answer with, their infos, and the form they are written by (null: formless).
 */
public class ResultData<T> {
	private List<T> data = new ArrayList<>();
	private ResultInfos resultInfos = new ResultInfos();
	private XMLForm form;

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}

	public ResultInfos getResultInfos() {
		return resultInfos;
	}

	public void setResultInfos(ResultInfos resultInfos) {
		this.resultInfos = resultInfos;
	}

	public XMLForm getForm() {
		return form;
	}

	public void setForm(XMLForm form) {
		this.form = form;
	}
}
