/*
 * Supplies API documentation with a fixed table of five fault codes, each with an English and a
 * Chinese message. getFaults rebuilds the table through addFault on every call, and
 * getMethodFaultInfos turns each entry into a MethodFaultInfo whose text is chosen for the
 * caller's locale.
 */
package net.sf.ixririo.spring.web.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.sf.ixririo.spring.web.apidoc.ApiDocConfigurer;
import net.sf.ixririo.spring.web.apidoc.builder.MethodFaultInfo;
import net.sf.ixririo.spring.web.apidoc.builder.MethodFaultInfoProvider;
import net.sf.ixririo.util.I18NText;
import net.sf.ixririo.util.I18NTexts;

public class FormExceptionMethodFaultInfoProvider implements MethodFaultInfoProvider {

	@Override
	public List<MethodFaultInfo> getMethodFaultInfos(ApiDocConfigurer configurer, Locale locale) {
		return getFaults().stream().map(f -> {
			MethodFaultInfo info = new MethodFaultInfo();
			info.setCode(f.code);
			// The text is picked per call, so the same code list yields different strings for
			// different locales.
			info.setString(f.texts.getText(locale));
			return info;
		}).collect(Collectors.toList());
	}

	private List<InnerFault> getFaults() {
		List<InnerFault> faults = new ArrayList<>();

		// The returned list keeps the order in which faults are added here.
		addFault(faults, "ok", "success", "请求成功");
		addFault(faults, "c.session", "not login", "没有登录");
		addFault(faults, "c.action.permission", "no permission", "没有权限");
		addFault(faults, "c.form.data", "invalid data", "无效数据");
		addFault(faults, "s.app", "server error", "服务端错误");

		return faults;
	}

	private void addFault(List<InnerFault> faults, String code, String en, String zh) {
		InnerFault fault = new InnerFault();
		fault.code = code;
		fault.texts.put(new I18NText(Locale.ENGLISH, en));
		fault.texts.put(new I18NText(Locale.CHINESE, zh));
		faults.add(fault);
	}

	private class InnerFault {
		String code;
		I18NTexts texts = new I18NTexts();
	}
}
