/*
 * Renders an HTML detail page with each handler method's paths and its request and response
 * XMLForm definitions as indented JSON. buildDetail takes the method infos in order, asks
 * BuilderHelper for each method's form information and skips methods that have none. buildForm
 * then serializes each form that is present. BuilderHelper supplies the page frame around one
 * shared StringBuilder.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.List;
import java.util.Locale;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.form.XMLForm;
import net.sf.ixririo.form.format.FormJSONFormat;
import net.sf.ixririo.spring.web.apidoc.ApiDocDetailBuilder;
import net.sf.ixririo.spring.web.apidoc.BuildDetailRequest;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodInfo;
import net.sf.ixririo.util.I18NText;
import net.sf.ixririo.util.I18NTexts;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.HtmlUtils;

/**
 * Detail builder that renders the request and response forms as formatted JSON.
 */
public class HtmlFormJsonDetailBuilder implements ApiDocDetailBuilder<String> {

    private static final String NAME = "formjson";

    /**
     * The Chinese and English titles are the same text.
     */
    private static final I18NTexts LABEL = new I18NTexts() {
        {
            put(new I18NText(Locale.CHINESE, "XMLForm"));
            put(new I18NText(Locale.ENGLISH, "XMLForm"));
        }
    };

    private static final I18NTexts REQUEST_PARAMS = new I18NTexts() {
        {
            put(new I18NText(Locale.CHINESE, "请求参数表单"));
            put(new I18NText(Locale.ENGLISH, "Request XMLForm"));
        }
    };

    private static final I18NTexts RESPONSE_RESULT = new I18NTexts() {
        {
            put(new I18NText(Locale.CHINESE, "响应结果表单"));
            put(new I18NText(Locale.ENGLISH, "Response XMLForm"));
        }
    };

    /**
     * Injected by setBuilderHelper and used by buildDetail for the page frame and for form lookup.
     */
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
     * 输出格式
     */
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

    /**
     * 输出详情页面
     */
    @Override
    public ResponseEntity<String> buildDetail(BuildDetailRequest req) {
        LocaleContext localeContext = BuilderHelper.createLocaleContext(req.getLocale());
        StringBuilder html = builderHelper.createHtmlStartTag(this, req);

        html.append("<h1>").append(req.getDetailTitle() == null ? "" : req.getDetailTitle()).append("</h1>");

        List<HandlerMethodInfo> infos = req.getMethodInfos();

        // Heading counter in a one-element array so the lambda can increment it; methods skipped
        // for lack of form information take no number.
        int[] index = { 1 };
        infos.forEach(i -> {
            // get XMLForm
            MethodFormInfo formInfo = builderHelper.getMethodFormInfo(localeContext, i.getHandlerMethod());
            if (formInfo == null) {
                return;
            }
            html.append("<h3>").append(index[0]++).append(" ").append(i.getHandlerMethodLabel(req.getLocale()))
                    .append("</h3>");
            html.append("<table>");
            // Mapped HTTP methods win; without any, POST is shown when a source form exists and
            // GET otherwise.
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
            html.append("<tr><td style='padding-left:32px;vertical-align:top;'><pre>");
            // Only a present source form produces output; a header class without a form, or
            // neither, leaves the pre element empty.
            if (formInfo.getSourceForm() != null || BuilderHelper.isHeaderClass(formInfo.getSourceClass())) {
                if (formInfo.getSourceForm() != null) {
                    buildForm(formInfo.getSourceForm(), html);
                } else {
                    html.append("");
                }
            }
            html.append("</pre></td><td></td>");

            // response
            html.append("<td style='padding-left:32px;vertical-align:top;'><pre>");

            // The response cell follows the same rules, using the result form.
            if (formInfo.getResultForm() != null || BuilderHelper.isHeaderClass(formInfo.getResultClass())) {
                if (formInfo.getResultForm() != null) {
                    buildForm(formInfo.getResultForm(), html);
                } else {
                    html.append("");
                }
            }
            html.append("</pre></td>");
            html.append("</tr>");
            html.append("</table>");
        });

        builderHelper.createHtmlEndTag(req.getApiDocConfigurer(), req.getLocale(), html);
        return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(html.toString());
    }

    /**
     * FormJSONFormat yields the form as a JSON string; parsing it into a JSONObject lets it be
     * re-printed with a four-space indent, and escaping stops characters such as < and & being
     * read as markup inside the pre element.
     */
    private void buildForm(XMLForm form, StringBuilder html) {
        FormJSONFormat formJsonFormat = new FormJSONFormat(form);
        String formJson = formJsonFormat.getJSONString();
        JSONObject formObject = new JSONObject(formJson);
        html.append(HtmlUtils.htmlEscape(formObject.toString(4)));
    }
}
