/*
 * Renders an HTML page for a set of handler methods. Each method gets a numbered heading, one row
 * per path pattern prefixed with its HTTP method, and side-by-side preformatted JSON arrays
 * describing its request and response form fields. Form metadata comes from
 * BuilderHelper.getMethodFormInfo, and methods for which it returns null are skipped.
 * buildJsonArray walks an XMLForm from its root form down through subforms, and uses a map of
 * per-form visit counts to stop expansion. builderHelper must be injected before buildDetail runs.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.form.Field;
import net.sf.ixririo.form.Form;
import net.sf.ixririo.form.Subform;
import net.sf.ixririo.form.XMLForm;
import net.sf.ixririo.spring.web.apidoc.ApiDocDetailBuilder;
import net.sf.ixririo.spring.web.apidoc.BuildDetailRequest;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodInfo;
import net.sf.ixririo.type.DateTimeType;
import net.sf.ixririo.type.DateType;
import net.sf.ixririo.type.StringType;
import net.sf.ixririo.type.TimeType;
import net.sf.ixririo.type.YearMonthType;
import net.sf.ixririo.util.I18NText;
import net.sf.ixririo.util.I18NTexts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.HtmlUtils;

/**
 * JSON格式HTML请求结果详情构建器。
 */
public class HtmlFieldJsonArrayDetailBuilder implements ApiDocDetailBuilder<String> {

    private static final String NAME = "fieldjsonarray";
    private static final I18NTexts LABEL = new I18NTexts() {{
        put(new I18NText(Locale.CHINESE, "字段数组"));
        put(new I18NText(Locale.ENGLISH, "FieldArray"));
    }};
    private static final I18NTexts REQUEST_PARAMS = new I18NTexts() {{
        put(new I18NText(Locale.CHINESE, "请求参数"));
        put(new I18NText(Locale.ENGLISH, "Request parameters"));
    }};
    private static final I18NTexts RESPONSE_RESULT = new I18NTexts() {{
        put(new I18NText(Locale.CHINESE, "响应结果"));
        put(new I18NText(Locale.ENGLISH, "Response result"));
    }};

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
    public MediaType getMediaType() {
        return MediaType.TEXT_HTML;
    }

    public BuilderHelper getBuilderHelper() {
        return builderHelper;
    }

    @Autowired
    public void setBuilderHelper(BuilderHelper builderHelper) {
        this.builderHelper = builderHelper;
    }

    @Override
    public ResponseEntity<String> buildDetail(BuildDetailRequest req) {
        // Created once and reused for every method's form lookup.
        LocaleContext localeContext = BuilderHelper.createLocaleContext(req.getLocale());

        StringBuilder html = this.builderHelper.createHtmlStartTag(this, req);
        String detailTitle = req.getDetailTitle();
        // The title is HTML-escaped, and a null title gives an empty heading.
        html.append("<h1>").append(detailTitle == null ? "" : HtmlUtils.htmlEscape(detailTitle)).append("</h1>");
        List<HandlerMethodInfo> infos = req.getMethodInfos();
        // One-element array as a mutable counter for the lambda; it advances only after the null
        // check, so skipped methods leave no gap in the numbering.
        int[] index = {1};
        infos.forEach(i -> {
            MethodFormInfo formInfo = this.builderHelper.getMethodFormInfo(localeContext, i.getHandlerMethod());
            if (formInfo == null) {
                return;
            }

            html.append("<h3>").append(index[0]++).append(" ").append(i.getHandlerMethodLabel(req.getLocale())).append("</h3>");
            html.append("<table>");

            String httpMethod = HtmlListBuilder.getRequestMethod(i, formInfo);
            // Each path pattern gets its own row, and deprecated methods show every path struck
            // through.
            i.getRequestMappingInfo().getPathPatternsCondition().getPatternValues().forEach(p -> {
                html.append("<tr><td colspan='2'>").append(httpMethod).append(": ").
                        append((i.isDeprecated() ? "<span style='text-decoration:line-through'>" : "")).
                        append(p).append((i.isDeprecated() ? "</span>" : "")).append("</td></tr>");
            });

            html.append("<tr><td>").append(REQUEST_PARAMS.getText(req.getLocale())).append(":</td><td width='16'></td>");
            html.append("<td>").append(RESPONSE_RESULT.getText(req.getLocale())).append(":</td></tr>");

            html.append("<tr>");
            html.append("<td style='padding-left:32px;vertical-align:top;'><pre>");
            // A cell shows JSON when a form exists, a placeholder when there is only a header
            // class, and stays empty otherwise.
            if (formInfo.getSourceForm() != null || BuilderHelper.isHeaderClass(formInfo.getSourceClass())) {
                if (formInfo.getSourceForm() != null) {
                    // Each side gets its own fresh count map, so request and response expansions
                    // do not limit each other.
                    buildArray(formInfo.getSourceForm(), formInfo.getSourceForm().getRootForm(), new HashMap<>(), html);
                } else {
                    html.append("XmlForm empty body");
                }
            }
            html.append("</pre></td>");

            html.append("<td></td><td style='padding-left:32px;vertical-align:top;'><pre>");
            if (formInfo.getResultForm() != null || BuilderHelper.isHeaderClass(formInfo.getResultClass())) {
                if (formInfo.getResultForm() != null) {
                    buildArray(formInfo.getResultForm(), formInfo.getResultForm().getRootForm(), new HashMap<>(), html);
                } else {
                    html.append("XmlForm empty body");
                }
            }
            html.append("</pre></td>");

            html.append("</tr>");

            html.append("</table>");
        });

        this.builderHelper.createHtmlEndTag(req.getApiDocConfigurer(), req.getLocale(), html);

        return ResponseEntity.ok().
                contentType(MediaType.TEXT_HTML).
                body(html.toString());
    }

    private void buildArray(XMLForm xmlform, Form form, Map addCounts, StringBuilder html) {
        // toString(4) pretty-prints with four-space indentation inside the pre block.
        html.append(buildJsonArray(xmlform, form, addCounts).toString(4));
    }

    private JSONArray buildJsonArray(XMLForm xmlform, Form form, Map addCounts) {
        // Counts are kept per form name for the whole top-level call and are never decremented.
        // The first, second and third visits store 1, 2 and 3, and the fourth finds 3 > 2 and
        // returns an empty array. A form referenced repeatedly, or recursively, is therefore
        // expanded at most three times.
        Integer addCount = (Integer) addCounts.get(form.getName());
        if (addCount == null) {
            addCount = 0;
        } else if (addCount > 2) {
            return new JSONArray();
        }
        addCounts.put(form.getName(), addCount + 1);

        JSONArray array = new JSONArray();
        // Field names are copied to a list before iterating, and each field is then fetched from
        // the map by name.
        List fieldNames = new ArrayList(form.getFields().keySet());
        for (int i = 0; i < fieldNames.size(); i++) {
            String name = (String) fieldNames.get(i);
            Field f = (Field) form.getFields().get(name);
            JSONObject row = new JSONObject();
            row.put("name", f.getName());
            row.put("label", f.getLabel());
            row.put("required", f.getRequired());
            row.put("type", f.getType());
            // Strings align left and date, date-time, time and year-month types align center.
            // Every other type, including a null type, which matches no NAME constant, aligns
            // right.
            String align = "left";
            if (StringType.NAME.equals(f.getType())) {
                align = "left";
            } else if (DateType.NAME.equals(f.getType()) || DateTimeType.NAME.equals(f.getType()) ||
                    TimeType.NAME.equals(f.getType()) || YearMonthType.NAME.equals(f.getType())) {
                align = "center";
            } else {
                align = "right";
            }
            row.put("align", align);
            array.put(row);
        }

        // Subform rows follow all plain field rows. Each subform is typed "subform", and its
        // "fields" holds the recursive array of the form it names, looked up in the XMLForm's form
        // map.
        List sfNames = new ArrayList(form.getSubforms().keySet());
        for (int i = 0; i < sfNames.size(); i++) {
            String name = (String) sfNames.get(i);
            Subform f = (Subform) form.getSubforms().get(name);
            JSONObject row = new JSONObject();
            row.put("name", f.getName());
            row.put("label", f.getLabel());
            row.put("type", "subform");
            row.put("fields", buildJsonArray(xmlform, (Form) xmlform.getForms().get(f.getForm()), addCounts));
            array.put(row);
        }
        return array;
    }

}
