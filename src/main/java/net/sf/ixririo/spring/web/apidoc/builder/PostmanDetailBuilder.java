/*
 * Exports the requested handler methods as a Postman collection in JSON. buildDetail writes an
 * info block, then one item for each method for which BuilderHelper can find form info. It ends
 * with a base_url collection variable. createItem takes the HTTP method from
 * HtmlListBuilder.getRequestMethod and builds the URL from the first path pattern under
 * {{base_url}}. For POST it also adds a JSON content-type header and a mocked body.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.Locale;
import java.util.UUID;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.mock.JSONDataMocker;
import net.sf.ixririo.spring.web.apidoc.ApiDocDetailBuilder;
import net.sf.ixririo.spring.web.apidoc.BuildDetailRequest;
import net.sf.ixririo.spring.web.apidoc.HandlerMethodInfo;
import net.sf.ixririo.util.I18NText;
import net.sf.ixririo.util.I18NTexts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;

public class PostmanDetailBuilder implements ApiDocDetailBuilder<String> {

	private static final String NAME = "postman";
	private static final I18NTexts LABEL = new I18NTexts() {
		{
			put(new I18NText(Locale.CHINESE, "Postman"));
			put(new I18NText(Locale.ENGLISH, "Postman"));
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
	public MediaType getMediaType() {
		return MediaType.APPLICATION_JSON;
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
		// A single LocaleContext is shared by the form lookup, the item names and the mock data,
		// so they all use the request's locale.
		LocaleContext localeContext = BuilderHelper.createLocaleContext(req.getLocale());

		JSONObject root = new JSONObject();

		JSONObject info = new JSONObject();
		// A random UUID makes each export a distinct collection id, even for the same methods.
		info.put("_postman_id", UUID.randomUUID().toString());
		info.put("name", req.getDetailTitle());
		info.put("schema", "https://schema.getpostman.com/json/collection/v2.1.0/collection.json");
		// The exporter id is the current time in milliseconds, written as a string.
		info.put("_exporter_id", String.valueOf(System.currentTimeMillis()));

		root.put("info", info);

		JSONArray items = new JSONArray();
		root.put("item", items);

		req.getMethodInfos().forEach(i -> {
			MethodFormInfo formInfo = builderHelper.getMethodFormInfo(localeContext, i.getHandlerMethod());

			// Returning here skips only this method, so the collection can hold fewer items than
			// there are methods.
			if (formInfo == null) {
				return;
			}

			items.put(createItem(localeContext, i, formInfo));
		});

		JSONArray variables = new JSONArray();
		root.put("variable", variables);

		JSONObject variable = new JSONObject();
		variables.put(variable);
		variable.put("key", "base_url");
		String baseUrl = BuilderHelper.getBaseUrl();
		// A fixed placeholder is used when BuilderHelper knows no base URL.
		variable.put("value", baseUrl != null ? baseUrl : "http://api.example.com");
		variable.put("type", "default");

		return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(root.toString());
	}

	private JSONObject createItem(LocaleContext localeContext, HandlerMethodInfo methodInfo, MethodFormInfo formInfo) {
		String httpMethod = HtmlListBuilder.getRequestMethod(methodInfo, formInfo);

		JSONObject item = new JSONObject();
		item.put("name", methodInfo.getHandlerMethodLabel(localeContext.getLocale()));

		JSONObject request = new JSONObject();
		item.put("request", request);

		request.put("method", httpMethod);

		JSONObject url = new JSONObject();
		request.put("url", url);

		// Only the first pattern the iterator returns is used, so a method mapped to several paths
		// yields one item.
		String path = methodInfo.getRequestMappingInfo().getPathPatternsCondition().getPatternValues().iterator().next();
		// The raw URL keeps the {{base_url}} variable, e.g. "{{base_url}}/user/list", and Postman
		// resolves it from the collection variable.
		url.put("raw", "{{base_url}}" + path);

		JSONArray hosts = new JSONArray();
		url.put("host", hosts);
		hosts.put("{{base_url}}");

		// Splitting a path with a leading "/" yields an empty first element, and the text filter
		// below drops empty segments, e.g. "/user/list" gives ["user", "list"].
		String[] paths = path.split("/");
		JSONArray arr = new JSONArray();
		url.put("path", arr);

		for (int h = 0; h < paths.length; h++) {
			if (StringUtils.hasText(paths[h])) {
				arr.put(paths[h]);
			}
		}

		// Only POST requests get a Content-Type header and a body; any other method is exported
		// without a body.
		if ("POST".equals(httpMethod)) {
			JSONArray headers = new JSONArray();
			request.put("header", headers);

			JSONObject header = new JSONObject();
			header.put("key", "Content-Type");
			header.put("name", "Content-Type");
			header.put("value", "application/json");
			header.put("type", "text");
			headers.put(header);

			JSONObject body = new JSONObject();
			request.put("body", body);

			body.put("mode", "raw");
			// The body is mock JSON produced from the method's source form and source type.
			body.put("raw", builderHelper.getDynamicFormPort().mockData(localeContext, new JSONDataMocker(formInfo.getSourceForm(), formInfo.getSourceType())));
		}

		// The response array is left empty, so no example responses are saved.
		item.put("response", new JSONArray());

		return item;
	}

}
