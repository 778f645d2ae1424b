/*
 * Renders an HTML table of fault codes gathered from every injected MethodFaultInfoProvider.
 * buildList asks each provider for its entries under the request's configurer and locale, then
 * merges them into one set and sorts them by code. It writes one numbered row per entry between
 * the start and end markup that BuilderHelper supplies. When no providers are wired, getLabel
 * returns null instead of a label.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.ixririo.spring.web.apidoc.ApiDocListBuilder;
import net.sf.ixririo.spring.web.apidoc.BuildListRequest;
import net.sf.ixririo.spring.web.apidoc.DetailHandleMethods;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodRequest;
import net.sf.ixririo.util.I18NText;
import net.sf.ixririo.util.I18NTexts;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class HtmlMethodFaultListBuilder implements ApiDocListBuilder<String> {

	private static final String NAME = "htmlfault";
	private static final I18NTexts LABEL = new I18NTexts() {
		{
			put(new I18NText(Locale.CHINESE, "错误码"));
			put(new I18NText(Locale.ENGLISH, "Error code"));
		}
	};

	private BuilderHelper builderHelper;
	private List<MethodFaultInfoProvider> methodFaultInfoProviders;

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getLabel(Locale locale) {
		// Providers are wired with required = false, so this field stays null when no provider
		// bean exists; both the null and the empty case give a null label.
		if(methodFaultInfoProviders == null || methodFaultInfoProviders.isEmpty()) {
			return null;
		}
		return LABEL.getText(locale);
	}

	@Override
	public int getOrder() {
		return 900;
	}

	public BuilderHelper getBuilderHelper() {
		return builderHelper;
	}

	@Autowired
	public void setBuilderHelper(BuilderHelper builderHelper) {
		this.builderHelper = builderHelper;
	}

	public List<MethodFaultInfoProvider> getMethodFaultInfoProviders() {
		return methodFaultInfoProviders;
	}

	@Autowired(required = false)
	public void setMethodFaultInfoProviders(List<MethodFaultInfoProvider> methodFaultInfoProviders) {
		this.methodFaultInfoProviders = methodFaultInfoProviders;
	}

	@Override
	public ResponseEntity<String> buildList(BuildListRequest req) {
		// Collecting into a Set merges entries that are equal under MethodFaultInfo's equals and
		// hashCode, so a fault reported by two providers appears once; a provider returning null
		// adds nothing.
		Set<MethodFaultInfo> faultSet = methodFaultInfoProviders.stream().flatMap(p -> {
			List<MethodFaultInfo> list = p.getMethodFaultInfos(req.getApiDocConfigurer(), req.getLocale());
			list = list == null ? new ArrayList<MethodFaultInfo>(0) : list;
			return list.stream();
		}).collect(Collectors.toSet());

		List<MethodFaultInfo> faultList = new ArrayList<>(faultSet);
		// The set has no defined order, so sorting by code gives a repeatable row order.
		faultList.sort(Comparator.comparing(f -> f.getCode()));

		StringBuilder html = builderHelper.createHtmlStartTag(this, req);

		html.append("<table cellspacing='0' cellpadding='2'>");

		// A one-element array lets the lambda increment the counter, because it cannot reassign a
		// captured local; numbering starts at 1, so three faults are shown as 1, 2, 3.
		int[] seq = { 1 };
		faultList.forEach(m -> {
			html.append("<tr><td align='right' width='1'>").append(seq[0]++).append("</td>");
			html.append("<td align='left' style='white-space:nowrap;padding-right:16px;'>").append(m.getCode()).append("</td><td align='left'>").append(m.getString())
					.append("</td>");
			html.append("</tr>");
		});

		html.append("</table>");

		// This appends the closing markup to the builder returned by createHtmlStartTag, so it
		// must run after every row has been written.
		builderHelper.createHtmlEndTag(req.getApiDocConfigurer(), req.getLocale(), html);
		return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(html.toString());
	}

	@Override
	public DetailHandleMethods getDetailHandleMethods(HandlerMethodRequest req) {
		// This list offers no detail view of its own.
		return null;
	}

}
