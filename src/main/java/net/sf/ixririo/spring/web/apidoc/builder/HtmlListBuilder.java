/*
 * Renders the index page of handler methods as one HTML table and resolves the detail requests
 * that its links produce. buildList writes a numbered row per method with its label and path,
 * followed by one link per registered detail builder. Each link carries the method label and
 * locale as parameters. getDetailHandleMethods reads the label back and selects every method whose
 * label in the request locale matches. The detail builders also call getRequestMethod to print the
 * HTTP method.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import net.sf.ixririo.spring.web.apidoc.ApiDocListBuilder;
import net.sf.ixririo.spring.web.apidoc.BuildListRequest;
import net.sf.ixririo.spring.web.apidoc.DetailHandleMethods;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodInfo;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodRequest;
import net.sf.ixririo.util.I18NText;
import net.sf.ixririo.util.I18NTexts;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * List builder that renders all handler methods as an HTML table with links to the detail builders.
 */
public class HtmlListBuilder implements ApiDocListBuilder<String> {
	
	private static final String NAME = "htmllist";
	
	private static final I18NTexts LABEL = new I18NTexts() {
		{
			put(new I18NText(Locale.CHINESE,"列表"));
			put(new I18NText(Locale.ENGLISH,"List"));
		}
	};
	
	private BuilderHelper builderHelper;
	
	/**
	 * 构建器名称
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * 构建器显示标题
	 */
	@Override
	public String getLabel(Locale locale) {
		return LABEL.getText(locale);
	}
	
	
	/**
	 * 排序
	 */
	@Override
	public int getOrder() {
		return 300;
	}

	/**
	 * 工具类
	 */
	public BuilderHelper getBuilderHelper() {
		return builderHelper;
	}

	@Autowired
	public void setBuilderHelper(BuilderHelper builderHelper) {
		this.builderHelper = builderHelper;
	}

	/**
	 * 输出列表面板
	 */
	@Override
	public ResponseEntity<String> buildList(BuildListRequest req) {
		StringBuilder html = builderHelper.createHtmlStartTag(this, req);
		
		html.append("<table cellspacing='0' cellpadding='2'>");
		int[] seq = {1};
		req.getMethodInfos().forEach(m ->{
			html.append("<tr><td align='right' width='1'>").append(seq[0]++).append("</td>");
			// Deprecated methods have their path struck through.
			String decoration = m.isDeprecated() ? "line-through" : "none";
			html.append("<td align='left' style='white-space:nowrap;padding-right:16px;'>").append(m.getHandlerMethodLabel(req.getLocale())).append("</td><td style='text-decoration:").append(decoration).append("'>").append(m.getHandlerMethodPath()).append("</td>");
			
			req.getDetailBuilders().forEach(d ->{
				Map<String, String> params = new HashMap<>();
				params.put("label", m.getHandlerMethodLabel(req.getLocale()));
				params.put("locale", req.getLocale().toString());
				// The link names this list builder and the target detail builder; its label
				// parameter is what getDetailHandleMethods later matches against.
				String url = req.createDetailUrl(HtmlListBuilder.NAME, d.getName(), params);
				html.append("<td style='padding-left:8px;'><a href=\"").append(url).append("\" style='text-decoration:none;color: black;font-size:90%'>").append(d.getLabel(req.getLocale())).append("</a></td>");
			});
			html.append("</tr>");
		});
		html.append("</table>");
		
		builderHelper.createHtmlEndTag(req.getApiDocConfigurer(), req.getLocale(), html);
		
		return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(html.toString());
	}

	@Override
	public DetailHandleMethods getDetailHandleMethods(HandlerMethodRequest req) {
		// Labels are compared in the request locale, so methods sharing a label in that locale
		// land on the same detail page.
		return buildMethods(req, (i, label) -> i.getHandlerMethodLabel(req.getLocale()).equals(label));
	}
	
	static DetailHandleMethods buildMethods(HandlerMethodRequest req, BiPredicate<HandlerMethodInfo,String> pre) {
		// A missing or blank label, or one matching no method, yields null rather than an empty
		// result.
		String label = req.getParameter("label");
		if (!StringUtils.hasText(label)) {
			return null;
		}
		
		List<HandlerMethodInfo> infos = req.getMethodInfos().stream().filter(i -> {
			return pre.test(i, label);
		}).collect(Collectors.toList());
		
		if (infos.isEmpty()) {
			return null;
		}
		
		DetailHandleMethods methods = new DetailHandleMethods();
		// The matched label becomes the page heading that the detail builders print in their h1.
		methods.setDetailTitle(label);
		methods.setMethodInfos(infos);
		return methods; 
		
	}
	
	static String getRequestMethod(HandlerMethodInfo methodInfo, MethodFormInfo formInfo) {
		// A mapping naming no HTTP method matches any, so the page guesses: POST when there is a
		// request form, else GET. With several methods, only the first that the set's iterator
		// returns is shown.
		Set<RequestMethod> requestMethods = methodInfo.getRequestMappingInfo().getMethodsCondition().getMethods();
		if (requestMethods.isEmpty()) {
			return formInfo.getSourceForm() != null ? "POST" : "GET";
		}
		return requestMethods.iterator().next().name();
	}
}
