/*
 * Renders the handler methods as an indented, numbered tree built from their "/"-separated labels.
 * For each method in request order, the label is split into parts. labels and indexs hold the
 * current part and the running counter for each depth, so a prefix shared with the previous method
 * is printed only once. Each row links to every detail builder, passing the label prefix up to
 * that row. getDetailHandleMethods later uses that prefix to select the matching methods.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

public class HtmlTreeBuilder implements ApiDocListBuilder<String> {

	private static final String NAME = "htmltree";
	private static final I18NTexts LABEL = new I18NTexts() {
		{
			put(new I18NText(Locale.CHINESE, "分层"));
			put(new I18NText(Locale.ENGLISH, "Tree"));
		}
	};

	private BuilderHelper builderHelper;

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getLabel(Locale locale) {
		return LABEL.getText(locale);
	}

	@Override
	public int getOrder() {
		return 500;
	}

	public BuilderHelper getBuilderHelper() {
		return builderHelper;
	}

	@Autowired
	public void setBuilderHelper(BuilderHelper builderHelper) {
		this.builderHelper = builderHelper;
	}

	@Override
	public ResponseEntity<String> buildList(BuildListRequest req) {
		StringBuilder html = builderHelper.createHtmlStartTag(this, req);
		html.append("<table cellspacing='0' cellpadding='2'>");

		// current label and running number per tree level
		List<String> labels = new ArrayList<>();
		List<Integer> indexs = new ArrayList<>();

		req.getMethodInfos().forEach(m -> {

			// The first character is dropped before splitting, so a label such as "/a/b" yields
			// the parts a and b.
			String[] hmParts = m.getHandlerMethodLabel(req.getLocale()).substring(1).split("/");
			List<String> partList = Arrays.asList(hmParts);
			for (int p = 0; p < hmParts.length; p++) {
				String part = hmParts[p];
				String index = null;

				// A method deeper than any seen so far adds a level seeded with "/" and 0; the
				// first part at that level then differs and is numbered 1.
				if (labels.size() <= p) {
					labels.add("/");
					indexs.add(0);
				}

				// Only a part that differs from the current label at this depth gets a row; an
				// unchanged part is skipped, so "/a/b" followed by "/a/c" prints a once.
				if (!part.equals(labels.get(p))) {
					labels.set(p, part);
					indexs.set(p, indexs.get(p) + 1);
					// The index joins the counters of depths 0..p, e.g. counters [2, 3] give
					// "2.3".
					index = indexs.stream().limit(p + 1).map(i -> String.valueOf(i)).collect(Collectors.joining("."));

					// Resetting the deeper levels restarts their numbering under a new parent, so
					// the first child after a changed part is numbered x.1.
					for (int t = p + 1; t < labels.size(); t++) {
						labels.set(t, "/");
						indexs.set(t, 0);
					}
				} else {
					if (!"/".equals(part)) {
						continue;
					}
					part = "";
				}
				// Each depth is indented by 32px, e.g. depth 2 gets 64px.
				int padding = p * 32;
				final int partIdx = p;
				String decoration = m.isDeprecated() ? "line-through" : "none";
				html.append("<tr>");
				// The handler path is printed only on the leaf row, the row of the method's last
				// part.
				html.append("<td align='left' style='white-space:nowrap;padding-left:").append(padding)
					.append("px;padding-right:16px;'>").append(index).append(" ").append(part).append("</td>").append("<td style='text-decoration:").append(decoration).append("'>")
					.append(partIdx == hmParts.length - 1 ? m.getHandlerMethodPath() : "").append("</td>");

				req.getDetailBuilders().forEach(d -> {
					html.append("<td style='padding-left:8px;'>");
					Map<String, String> params = new HashMap<>();

					// The prefix is rebuilt with a leading "/" to match the label form, e.g. parts
					// [a, b, c] at depth 1 give "/a/b".
					params.put("label", partList.stream().limit(partIdx + 1).collect(Collectors.joining("/", "/", "")));
					params.put("locale", req.getLocale().toString());

					String url = req.createDetailUrl(NAME, d.getName(), params);
					html.append("<a href=\"").append(url).append("\" style='text-decoration:none;color: black;font-size:90%'>").append(d.getLabel(req.getLocale())).append("</a>");
					html.append("</td>");
				});

				html.append("</tr>");

				// The leaf level is reset to "/" so that a following method with the same full
				// label still gets its own row, numbered as the next sibling.
				if (p == hmParts.length - 1) {
					labels.set(p, "/");
				}
			}
		});

		html.append("</table>");

		builderHelper.createHtmlEndTag(req.getApiDocConfigurer(), req.getLocale(), html);
		return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(html.toString());
	}

	@Override
	public DetailHandleMethods getDetailHandleMethods(HandlerMethodRequest req) {
		// A row's label parameter selects every method whose label starts with it, up to a "/".
		return HtmlListBuilder.buildMethods(req, (i, label) -> {
			// Appending "/" to both sides stops "/a/bc" from matching the prefix "/a/b", because
			// "/a/bc/" does not start with "/a/b/".
			return (i.getHandlerMethodLabel(req.getLocale()) + "/").startsWith(label + "/");
		});
	}

}
