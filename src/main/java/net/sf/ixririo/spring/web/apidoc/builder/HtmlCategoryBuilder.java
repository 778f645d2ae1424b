/*
 * Builds an HTML page that lists every ApiDocConfigurer bean as a numbered table row. Each row
 * links to that configurer's base path, followed by the name of the first other list builder and
 * the request locale as a query parameter. getLabel returns a label only when more than one
 * configurer exists, so a single configurer yields a null label. getDetailHandleMethods picks
 * handler methods whose localized label equals the "label" request parameter. It does this through
 * the static buildMethods, which takes the match rule as a predicate. Both autowired setters must
 * have run before getLabel or buildList is called.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import net.sf.ixririo.spring.web.apidoc.ApiDocConfigurer;
import net.sf.ixririo.spring.web.apidoc.ApiDocListBuilder;
import net.sf.ixririo.spring.web.apidoc.BuildListRequest;
import net.sf.ixririo.spring.web.apidoc.DetailHandleMethods;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodInfo;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodRequest;
import net.sf.ixririo.util.I18NText;
import net.sf.ixririo.util.I18NTexts;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 分类列表构建器。
 */
public class HtmlCategoryBuilder implements ApiDocListBuilder<String> {

    /**
     * Also the key used in buildList to drop this builder from the candidates for the link target.
     */
    private static final String NAME = "htmlcategory";
    private static final I18NTexts LABEL = new I18NTexts() {{
        put(new I18NText(Locale.CHINESE, "分类"));
        put(new I18NText(Locale.ENGLISH, "Categories"));
    }};

    private ApplicationContext applicationContext;
    private BuilderHelper builderHelper;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getLabel(Locale locale) {
        // Counts configurer beans: with zero or one the label is null; with two, an English locale
        // gets "Categories".
        String[] names = this.applicationContext.getBeanNamesForType(ApiDocConfigurer.class);
        return (names.length > 1 ? LABEL.getText(locale) : null);
    }

    @Override
    public int getOrder() {
        return 100;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Autowired
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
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
        // The only query parameter carried into each link is the locale, so Locale.CHINESE is
        // passed as "zh".
        Map<String, String> params = new HashMap<>();
        params.put("locale", req.getLocale().toString());

        StringBuilder html = this.builderHelper.createHtmlStartTag(this, req);
        html.append("<table cellspacing='0' cellpadding='2'>");

        // One-element array so the forEach lambda below can increment the row number, which a
        // plain local could not do.
        int[] seq = {1};

        List<ApiDocListBuilder> listBuilders = this.applicationContext.getBeansOfType(ApiDocListBuilder.class).values().stream().
                filter(b -> !NAME.equals(b.getName())).collect(Collectors.toList());
        // Taken from the iteration order of the bean map; with no other list builders the link
        // ends in the base path plus a bare "/".
        String firstBuilder = (listBuilders.isEmpty() ? "" : listBuilders.get(0).getName());

        List<ApiDocConfigurer> apiDocConfigurers = new ArrayList<>(this.applicationContext.getBeansOfType(ApiDocConfigurer.class).values());
        apiDocConfigurers.forEach(cfg -> {
            // For a base path "/api" and a first builder named "x", the path is "/api/x", with the
            // locale added by BuilderHelper.appendQueryParams.
            String url = BuilderHelper.appendQueryParams(UriComponentsBuilder.fromPath(cfg.getBasePath() + "/" + firstBuilder), params).toUriString();
            html.append("<tr><td align='right' width='1'>").append(seq[0]++).append("</td>");
            html.append("<td align='left' style='white-space:nowrap;padding-right:16px;'><a href=\"").append(url).append("\">").append(cfg.getApiTitle(req.getLocale())).append("</a></td></tr>");
        });

        html.append("</table>");

        // The closing markup is built from the request's own configurer, not from any of the
        // listed ones.
        builderHelper.createHtmlEndTag(req.getApiDocConfigurer(), req.getLocale(), html);

        return ResponseEntity.ok().
                contentType(MediaType.TEXT_HTML).
                body(html.toString());
    }

    @Override
    public DetailHandleMethods getDetailHandleMethods(HandlerMethodRequest req) {
        return buildMethods(req, (i, label) -> i.getHandlerMethodLabel(req.getLocale()).equals(label));
    }

    /**
     * Returns null when the label parameter is blank or no method passes the predicate; otherwise
     * the raw label becomes the detail title over the matching methods, in request order.
     */
    static DetailHandleMethods buildMethods(HandlerMethodRequest req, BiPredicate<HandlerMethodInfo, String> pre) {
        String label = req.getParameter("label");
        if (!StringUtils.hasText(label)) {
            return null;
        }

        List<HandlerMethodInfo> infos = req.getMethodInfos().stream().
                filter(i -> pre.test(i, label)).
                collect(Collectors.toList());

        if (infos.isEmpty()) {
            return null;
        }

        DetailHandleMethods methods = new DetailHandleMethods();
        methods.setDetailTitle(label);
        methods.setMethodInfos(infos);

        return methods;
    }

}
