/*
 * Renders an HTML detail page for each handler method in a request, with its paths, a field table
 * for the request and response forms, and sample JSON. buildDetail walks the method infos in order
 * and asks BuilderHelper for each method's form information. It hands that to buildTable, which
 * recurses into subforms, and to buildTextArea, which holds the mocked or template payload.
 * Optional HtmlDetailExtractor beans add free-text rows for controller classes and methods. All
 * output goes into one StringBuilder opened and closed by BuilderHelper, so the append order is
 * the page order.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.mock.JSONDataMocker;
import net.sf.ixririo.form.Facet;
import net.sf.ixririo.form.Field;
import net.sf.ixririo.form.Form;
import net.sf.ixririo.form.Subform;
import net.sf.ixririo.form.XMLForm;
import net.sf.ixririo.spring.web.apidoc.ApiDocDetailBuilder;
import net.sf.ixririo.spring.web.apidoc.BuildDetailRequest;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodInfo;
import net.sf.ixririo.util.I18NText;
import net.sf.ixririo.util.I18NTexts;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;

/**
 * Detail builder that renders the request and response forms as field tables.
 */
public class HtmlFieldTableDetailBuilder implements ApiDocDetailBuilder<String> {

    private static final String NAME = "fieldtable";

    /**
     * Page title of this builder; each I18NTexts subclass here fills its Chinese and English
     * entries in an instance initializer and is read with getText(locale).
     */
    private static final I18NTexts LABEL = new I18NTexts() {
        {
            put(new I18NText(Locale.CHINESE, "字段表"));
            put(new I18NText(Locale.ENGLISH, "FieldTable"));
        }
    };

    /**
     * Column headings of the table built in buildTable, in the same order as its cells: name,
     * label, type, required.
     */
    private static final I18NTexts FIELD_NAME = new I18NTexts() {
        {
            put(new I18NText(Locale.CHINESE, "字段"));
            put(new I18NText(Locale.ENGLISH, "Field"));
        }
    };

    private static final I18NTexts FIELD_LABEL = new I18NTexts() {
        {
            put(new I18NText(Locale.CHINESE, "名称"));
            put(new I18NText(Locale.ENGLISH, "Label"));
        }
    };

    private static final I18NTexts FIELD_TYPE = new I18NTexts() {
        {
            put(new I18NText(Locale.CHINESE, "类型"));
            put(new I18NText(Locale.ENGLISH, "Type"));
        }
    };

    private static final I18NTexts FIELD_REQUIRED = new I18NTexts() {
        {
            put(new I18NText(Locale.CHINESE, "必填"));
            put(new I18NText(Locale.ENGLISH, "Required"));
        }
    };

    /**
     * Captions above the request and response columns of each method's table.
     */
    private static final I18NTexts REQUEST_PARAMS = new I18NTexts() {
        {
            put(new I18NText(Locale.CHINESE, "请求参数"));
            put(new I18NText(Locale.ENGLISH, "Request parameters"));
        }
    };

    private static final I18NTexts RESPONSE_RESULT = new I18NTexts() {
        {
            put(new I18NText(Locale.CHINESE, "响应结果"));
            put(new I18NText(Locale.ENGLISH, "Response result"));
        }
    };

    /**
     * Injected by setBuilderHelper; buildDetail relies on it for the page frame, form lookup and
     * data mocking.
     */
    private BuilderHelper builderHelper;

    /**
     * Optional, so it stays null when no HtmlDetailExtractor bean exists; both description methods
     * check for null and empty before iterating.
     */
    private List<HtmlDetailExtractor> htmlDetailExtractors;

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
     * 输出格式
     */
    @Override
    public MediaType getMediaType() {
        return MediaType.TEXT_HTML;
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
     * Html 构建组件
     */
    public List<HtmlDetailExtractor> getHtmlDetailExtractors() {
        return htmlDetailExtractors;
    }

    @Autowired(required = false)
    public void setHtmlDetailExtractors(List<HtmlDetailExtractor> htmlDetailExtractors) {
        this.htmlDetailExtractors = htmlDetailExtractors;
    }

    /**
     * 输出详情页面
     */
    @Override
    public ResponseEntity<String> buildDetail(BuildDetailRequest req) {
        // The locale context feeds form lookup and mock data, while req.getLocale() is used
        // directly for all labels.
        LocaleContext localeContext = BuilderHelper.createLocaleContext(req.getLocale());
        StringBuilder html = builderHelper.createHtmlStartTag(this, req);

        html.append("<h1>").append(req.getDetailTitle() == null ? "" : req.getDetailTitle()).append("</h1>");

        List<HandlerMethodInfo> infos = req.getMethodInfos();

        // Bean class names whose description is already written, so each controller class gets its
        // description table once, before the first of its methods in the list, even if that method
        // then has no form information.
        Set<String> addedHandlers = new HashSet<>();
        // One-element array so the lambda can increment the heading number; it advances only for
        // methods with form information, so skipped methods leave no gap in the numbering.
        int[] index = { 1 };
        infos.forEach(i -> {
            if (!addedHandlers.contains(i.getHandlerMethod().getBeanType().getName())) {
                html.append("<table>");
                buildHandlerDescription(html, req.getLocale(), i.getHandlerMethod());
                addedHandlers.add(i.getHandlerMethod().getBeanType().getName());
                html.append("</table>");
            }

            // get XMLForm
            MethodFormInfo formInfo = builderHelper.getMethodFormInfo(localeContext, i.getHandlerMethod());
            // Methods without form information get no section at all, though their controller
            // description may already have been written above.
            if (formInfo == null) {
                return;
            }
            html.append("<h3>").append(index[0]++).append(" ").append(i.getHandlerMethodLabel(req.getLocale()))
                    .append("</h3>");
            html.append("<table>");
            // For example, a mapping that names no HTTP method but has a source form is shown as
            // POST; see getRequestMethod.
            String httpMethod = HtmlListBuilder.getRequestMethod(i, formInfo);

            // method and paths
            i.getRequestMappingInfo().getPathPatternsCondition().getPatternValues().forEach(p -> {
                html.append("<tr><td colspan='2'>").append(httpMethod).append(": ")
                        .append(i.isDeprecated() ? "<span style='text-decoration:line-through'>" : "").append(p)
                        .append(i.isDeprecated() ? "</span>" : "").append("</td></tr>");
            });

            html.append("<tr><td>").append(REQUEST_PARAMS.getText(req.getLocale())).append(":</td><td width='16'></td>");
            html.append("<td>").append(RESPONSE_RESULT.getText(req.getLocale())).append(":</td></tr>");
            // request
            html.append("<tr><td style='padding-left:32px;vertical-align:top;'>");
            // Three cases: a source form gives a field table plus mocked JSON, a header class
            // without a form gives the fixed emptyRequest template, and anything else leaves the
            // cell empty.
            if (formInfo.getSourceForm() != null || BuilderHelper.isHeaderClass(formInfo.getSourceClass())) {
                if (formInfo.getSourceForm() != null) {
                    // A fresh count map per top-level table, so the recursion limit applies
                    // separately to the request and to the response.
                    buildTable(req, formInfo.getSourceForm(), formInfo.getSourceForm().getRootForm(), new HashMap<>(),
                            html);
                    buildTextArea(html, builderHelper.getDynamicFormPort()
                            .mockData(localeContext, new JSONDataMocker(formInfo.getSourceForm(), formInfo.getSourceType())));
                } else {
                    buildTextArea(html, emptyRequest());
                }
            }
            html.append("</td><td></td>");

            // response
            html.append("<td style='padding-left:32px;vertical-align:top;'>");

            // Same three cases for the response; here the mocker is built with the single-result
            // flag instead of the source type.
            if (formInfo.getResultForm() != null || BuilderHelper.isHeaderClass(formInfo.getResultClass())) {
                if (formInfo.getResultForm() != null) {
                    buildTable(req, formInfo.getResultForm(), formInfo.getResultForm().getRootForm(), new HashMap<>(),
                            html);
                    buildTextArea(html,
                            builderHelper.getDynamicFormPort().mockData(localeContext,
                                    new JSONDataMocker(formInfo.getResultForm(), formInfo.isSingleResult())));
                } else {
                    buildTextArea(html, emptyResponse());
                }
            }
            html.append("</td>");
            html.append("</tr>");

            // Extractor method descriptions become extra rows after the request/response row,
            // inside this method's table.
            buildMethodDescription(html, req.getLocale(), i.getHandlerMethod());

            html.append("</table>");
        });

        builderHelper.createHtmlEndTag(req.getApiDocConfigurer(), req.getLocale(), html);
        return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(html.toString());
    }

    /**
     * Writes one bordered table for form: a row per field sorted by name, then a row per subform
     * sorted by name whose third cell holds a nested table for the referenced form of xmlform.
     * buildCounts is a raw map from form name to the number of times that form has been rendered
     * in this tree.
     */
    private void buildTable(BuildDetailRequest req, XMLForm xmlform, Form form, Map buildCounts, StringBuilder html) {
        // limit recursion through self-referencing subforms
        Integer buildCount = (Integer) buildCounts.get(form.getName());
        // Counts are never decremented, so a form name renders at most three times in one tree,
        // nested or in sibling subforms: the calls seeing null, 1 and 2 proceed, and the fourth
        // sees 3 and returns with no output, leaving its cell empty.
        if (buildCount == null) {
            buildCount = 0;
        } else if (buildCount > 2) {
            return;
        }
        buildCounts.put(form.getName(), buildCount + 1);

        html.append("<table border='1' style=' border-collapse:collapse'>");
        html.append("<tr style='background-color:#e1e0e0;'><th>").append(FIELD_NAME.getText(req.getLocale()))
                .append("</th><th>").append(FIELD_LABEL.getText(req.getLocale())).append("</th><th>")
                .append(FIELD_TYPE.getText(req.getLocale())).append("</th><th>")
                .append(FIELD_REQUIRED.getText(req.getLocale())).append("</th></tr>");

        // Sorted copy of the field keys, so rows appear in name order whatever the map's iteration
        // order.
        List fieldNames = new ArrayList(form.getFields().keySet());
        Collections.sort(fieldNames);
        for (int i = 0; i < fieldNames.size(); i++) {
            String name = (String) fieldNames.get(i);

            Field field = (Field) form.getFields().get(name);
            StringBuilder type = new StringBuilder();

            // Any maxoccurs other than the string "1", null included, marks the field as
            // repeating.
            boolean isArray = !"1".equals(field.getMaxoccurs());
            if (isArray) {
                type.append("ARRAY[");
            }

            type.append(field.getType());
            // The length comes from max-length, else total-digits. Type number with total-digits
            // 10, fraction-digits 2 and maxoccurs unbounded gives ARRAY[number(10,2)], and a lone
            // fraction-digits of 2 gives number(,2).
            Facet maxLength = (Facet) field.getFacets().get("max-length");
            if (maxLength == null) {
                maxLength = (Facet) field.getFacets().get("total-digits");
            }
            Facet fract = (Facet) field.getFacets().get("fraction-digits");

            if (maxLength != null || fract != null) {
                type.append("(").append(maxLength != null ? maxLength.getValue() : "");
                if (fract != null) {
                    type.append(",").append(fract.getValue());
                }
                type.append(")");
            }

            if (isArray) {
                type.append("]");
            }

            html.append("<tr>");
            html.append("<td>").append(field.getName()).append("</td>");
            // The label falls back to the field name, and a missing required value is shown as 0.
            html.append("<td>").append(field.getLabel() != null ? field.getLabel() : field.getName()).append("</td>");
            html.append("<td>").append(type.toString()).append("</td>");
            html.append("<td>").append(field.getRequired() != null ? field.getRequired() : "0").append("</td>");
            html.append("</tr>");
        }

        List sfNames = new ArrayList(form.getSubforms().keySet());
        Collections.sort(sfNames);

        for (int i = 0; i < sfNames.size(); i++) {
            String name = (String) sfNames.get(i);

            Subform f = (Subform) form.getSubforms().get(name);
            // Subform rows use the label when it has text, else the map key; the fourth cell stays
            // empty.
            html.append("<tr><td valign='top'>").append(f.getName()).append("</td><td valign='top'>"
                    + (StringUtils.hasText(f.getLabel()) ? f.getLabel() : name) + "</td><td>");

            // The subform names its form, which is looked up in the enclosing XMLForm; the shared
            // buildCounts carries the recursion limit down.
            buildTable(req, xmlform, (Form) xmlform.getForms().get(f.getForm()), buildCounts, html);
            html.append("</td><td valign='top'  align='center'></td></tr>");
        }
        html.append("</table>");
    }

    private void buildHandlerDescription(StringBuilder html, Locale locale, HandlerMethod hm) {
        // Each extractor is asked in list order, and each non-null description becomes a
        // full-width row.
        if (htmlDetailExtractors == null || htmlDetailExtractors.isEmpty()) {
            return;
        }
        htmlDetailExtractors.forEach(e -> {
            String desc = e.extractHandlerDescription(locale, hm);
            if (desc != null) {
                html.append("<tr><td colspan='2'>").append(desc).append("</td></tr>");
            }
        });
    }

    private void buildMethodDescription(StringBuilder html, Locale locale, HandlerMethod hm) {
        if (htmlDetailExtractors == null || htmlDetailExtractors.isEmpty()) {
            return;
        }
        htmlDetailExtractors.forEach(e -> {
            String desc = e.extractMethodDescription(locale, hm);
            if (desc != null) {
                html.append("<tr><td colspan='2'>").append(desc).append("</td></tr>");
            }
        });
    }

    /**
     * Content is appended as is, without HTML escaping.
     */
    private void buildTextArea(StringBuilder html, String content) {
        html.append("<textarea style=\"box-sizing:border-box;border:solid 1px black;width:100%;height:200px;margin-top:8px;\">");
        html.append(content);
        html.append("</textarea>");
    }

    /**
     * Fixed sample request shown for header classes that have no source form.
     */
    private String emptyRequest() {
        return "{\n" + "\t\"version\": \"2.0\",\n" + "\t\"head\": {\n" + "\t\t\"bodytype\": \"flat\",\n"
                + "\t\t\"maxresults\": 10,\n" + "\t\t\"firstresult\": 0\n" + "\t},\n" + "\t\"body\": []\n" + "}";
    }

    /**
     * Fixed sample response shown for header classes that have no result form.
     */
    private String emptyResponse() {
        return "{\n" + "\t\"head\": {\n" + "\t\t\"faultcode\": \"ok\",\n" + "\t\t\"faultstring\": \"\",\n"
                + "\t\t\"totalresults\": 0,\n" + "\t\t\"bodytype\": \"flat\",\n" + "\t\t\"properties\": {}\n"
                + "\t},\n" + "\t\"body\": [],\n" + "\t\"version\": \"2.0\"\n" + "}";
    }
}
