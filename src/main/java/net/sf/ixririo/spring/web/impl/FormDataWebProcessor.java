/*
 * Connects a form-based XML/JSON data layer to Spring MVC. Handler arguments are filled by parsing
 * the request body, or the request parameters when there is no body, through the DynamicFormPort
 * into one SourceData per request. Handler return values are formatted back as XML or JSON and
 * written straight to the response. XMLFormException, ActionException and SourceException are
 * turned into formatted error views. The same conversions are offered again as an
 * HttpMessageConverter. Parsed data, result data, looked-up forms and the source form are shared
 * between these steps as request attributes. The form port must be set before any argument or
 * return value is handled.
 */
package net.sf.ixririo.spring.web.impl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.XMLFormException;
import net.sf.ixririo.action.ActionException;
import net.sf.ixririo.config.annotation.Form;
import net.sf.ixririo.config.annotation.FormFactory;
import net.sf.ixririo.data.DataFormat;
import net.sf.ixririo.data.DataSource;
import net.sf.ixririo.data.ResultData;
import net.sf.ixririo.data.ResultInfos;
import net.sf.ixririo.data.SourceData;
import net.sf.ixririo.data.SourceException;
import net.sf.ixririo.data.SourceInfos;
import net.sf.ixririo.data.format.DataJSONFormat;
import net.sf.ixririo.data.format.DataXMLFormat;
import net.sf.ixririo.data.source.FlatMapDataSource;
import net.sf.ixririo.data.source.FormlessJSONDataSource;
import net.sf.ixririo.data.source.FormlessJSONQuerySource;
import net.sf.ixririo.data.source.FormlessXMLDataSource;
import net.sf.ixririo.data.source.FormlessXMLQuerySource;
import net.sf.ixririo.data.source.JSONDataSource;
import net.sf.ixririo.data.source.JSONQuerySource;
import net.sf.ixririo.data.source.XMLDataSource;
import net.sf.ixririo.data.source.XMLQuerySource;
import net.sf.ixririo.form.XMLForm;
import net.sf.ixririo.query.Query;
import net.sf.ixririo.resolver.HttpServletLocaleContextResolver;
import net.sf.ixririo.resolver.LocaleContextResolver;
import net.sf.ixririo.spring.annotation.Result;
import net.sf.ixririo.spring.annotation.Source;
import net.sf.ixririo.spring.config.TypeSupporter;
import net.sf.ixririo.spring.support.DynamicFormPort;
import net.sf.ixririo.spring.web.config.HandlerMethodResultDataPostProcessor;
import net.sf.ixririo.spring.web.config.HandlerMethodSourceDataPostProcessor;
import net.sf.ixririo.util.FormUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.accept.HeaderContentNegotiationStrategy;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * One instance plays four Spring roles; because the roles share state only through request
 * attributes and configuration fields, a single bean can be registered for all of them.
 */
public class FormDataWebProcessor implements Ordered, HandlerMethodArgumentResolver,
		HandlerMethodReturnValueHandler, HandlerExceptionResolver, HttpMessageConverter {
	/**
	 * Request attribute names are prefixed with the class name so they cannot clash with other
	 * attributes; this one caches the parsed SourceData so every parameter of a handler shares a
	 * single read of the body stream, and the return value and exception paths can later read its
	 * version and invalid forms.
	 */
	private final static String SOURCEDATA_KEY = FormDataWebProcessor.class.getName() + "_sourcedata";

	/**
	 * Holds the per-request ResultData created lazily by getResultData, so a handler parameter of
	 * type ResultData is the same object that handleReturnValue later fills and formats.
	 */
	private final static String RESULTDATA_KEY = FormDataWebProcessor.class.getName() + "_resultdata";

	/**
	 * Holds a per-request map from form name to XMLForm, filled by getForm so each form is fetched
	 * from the port at most once per request.
	 */
	private final static String XMLFORMS_KEY = FormDataWebProcessor.class.getName() + "_xmlforms";

	/**
	 * Holds the form used to parse the source, so that an XMLForm parameter without its own form
	 * annotation receives it.
	 */
	private final static String SOURCEFORM_KEY = FormDataWebProcessor.class.getName() + "_sourceform";

	private final static String JSON_UTF8 = "application/json;charset=UTF-8";

	private final static String XML_UTF8 = "application/xml;charset=UTF-8";

	/**
	 * The three _xf keys are query parameters that are honoured only on GET requests (see
	 * getGetParam) and override the version, the output format and the JSON body type.
	 */
	private final static String GET_KEY_VERSION = "_xfversion";

	private final static String GET_KEY_FORMAT = "_xfformat";

	private final static String GET_KEY_BODYTYPE = "_xfbodytype";

	private static Logger logger = LoggerFactory.getLogger(FormFactory.class);

	/**
	 * Only JSON types are advertised to Spring's converter machinery, although read and write also
	 * produce XML when they are handed an XML media type.
	 */
	private List<MediaType> supportedMediaTypes = new ArrayList<MediaType>() {
		{
			add(MediaType.APPLICATION_JSON);
			add(MediaType.parseMediaType(JSON_UTF8));
		}
	};

	/**
	 * A value of -1 turns size-based compact JSON off; otherwise output is compact once the item
	 * count reaches it, e.g. with 10, a result of 12 items is compact and one of 9 is not.
	 */
	private int defaultCompact = -1;

	/**
	 * Last fallback version, used when no GET parameter, parsed source or media type "version"
	 * parameter supplies one.
	 */
	private String defaultVersion = "2.0";

	/**
	 * Used when no servlet-aware resolver is set, and always by read and write, which have no
	 * servlet request to pass.
	 */
	private LocaleContextResolver localeContextResolver = new LocaleHolderLocaleContextResolverImpl();

	private HttpServletLocaleContextResolver httpServletLocaleContextResolver;

	private DynamicFormPort xmlFormPort;

	/**
	 * The three lists default to empty so the loops over them run without configuration.
	 */
	private List<TypeSupporter> typeSupporters = Collections.emptyList();

	private List<HandlerMethodSourceDataPostProcessor> handlerMethodSourceDataPostProcessors = Collections.emptyList();

	private List<HandlerMethodResultDataPostProcessor> handlerMethodResultDataPostProcessors = Collections.emptyList();

	private ContentNegotiationManager contentNegotiationManager;

	/**
	 * Consulted when no ContentNegotiationManager is set or when the manager rejects the request.
	 */
	private HeaderContentNegotiationStrategy headerContentNegotiationStrategy = new HeaderContentNegotiationStrategy();

	public FormDataWebProcessor() {

	}

	public ContentNegotiationManager getContentNegotiationManager() {
		return contentNegotiationManager;
	}

	public void setContentNegotiationManager(ContentNegotiationManager contentNegotiationManager) {
		this.contentNegotiationManager = contentNegotiationManager;
	}

	public LocaleContextResolver getLocaleContextResolver() {
		return localeContextResolver;
	}

	public void setLocaleContextResolver(LocaleContextResolver localeContextResolver) {
		this.localeContextResolver = localeContextResolver;
	}

	public HttpServletLocaleContextResolver getHttpServletLocaleContextResolver() {
		return httpServletLocaleContextResolver;
	}

	public void setHttpServletLocaleContextResolver(HttpServletLocaleContextResolver httpServletLocaleContextResolver) {
		this.httpServletLocaleContextResolver = httpServletLocaleContextResolver;
	}

	public List<TypeSupporter> getTypeSupporters() {
		return typeSupporters;
	}

	public void setTypeSupporters(List<TypeSupporter> typeSupporters) {
		this.typeSupporters = typeSupporters;
	}

	public List<HandlerMethodSourceDataPostProcessor> getHandlerMethodSourceDataPostProcessors() {
		return handlerMethodSourceDataPostProcessors;
	}

	public void setHandlerMethodSourceDataPostProcessors(
			List<HandlerMethodSourceDataPostProcessor> handlerMethodSourceDataPostProcessors) {
		this.handlerMethodSourceDataPostProcessors = handlerMethodSourceDataPostProcessors;
	}

	public List<HandlerMethodResultDataPostProcessor> getHandlerMethodResultDataPostProcessor() {
		return handlerMethodResultDataPostProcessors;
	}

	public void setHandlerMethodResultDataPostProcessors(
			List<HandlerMethodResultDataPostProcessor> handlerMethodResultDataPostProcessors) {
		this.handlerMethodResultDataPostProcessors = handlerMethodResultDataPostProcessors;
	}

	public DynamicFormPort getFormPort() {
		return xmlFormPort;
	}

	/**
	 * Required: resolveArgument and handleReturnValue throw IllegalStateException while this is
	 * null.
	 */
	public void setFormPort(DynamicFormPort xmlformPort) {
		this.xmlFormPort = xmlformPort;
	}

	public int getDataCompact() {
		return defaultCompact;
	}

	/**
	 * -1 disables size-based compacting; see the field.
	 */
	public void setDataCompact(int defaultCompact) {
		this.defaultCompact = defaultCompact;
	}

	public String getDefaultVersion() {
		return defaultVersion;
	}

	public void setDefaultVersion(String defaultVersion) {
		this.defaultVersion = defaultVersion;
	}

	public boolean supportsParameter(MethodParameter parameter) {
		Class paramType = parameter.getParameterType();

		Form formAnno = (Form) paramType.getAnnotation(Form.class);

		Source sourceAnno = parameter.getParameterAnnotation(Source.class);

		return SourceInfos.class.equals(paramType) || SourceData.class.equals(paramType)
				|| ResultData.class.equals(paramType) || Query.class.equals(paramType)
				|| ResultInfos.class.equals(paramType) || XMLForm.class.equals(paramType) || sourceAnno != null
				|| formAnno != null || isSupport(paramType);
	}

	/**
	 * ResultData and ResultInfos come from the shared per-request ResultData and never touch the
	 * body; XMLForm returns a form; every other type goes through the single shared parse.
	 */
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
		if (xmlFormPort == null)
			throw new IllegalStateException("Must set XMLFormPort");

		HttpServletRequest servletRequest = webRequest.getNativeRequest(HttpServletRequest.class);

		LocaleContext localeContext = resolveLocaleContext(servletRequest);

		Class paramType = parameter.getParameterType();

		if (ResultData.class.equals(paramType)) {
			return getResultData(webRequest);
		} else if (ResultInfos.class.equals(paramType)) {
			return getResultData(webRequest).getResultInfos();
		} else if (XMLForm.class.equals(paramType)) {
			String sourceFormName = null;
			Class sourceClass = null;

			net.sf.ixririo.spring.annotation.Form formAnno = parameter
					.getParameterAnnotation(net.sf.ixririo.spring.annotation.Form.class);
			if (formAnno != null) {
				if (formAnno.name().length() > 0)
					sourceFormName = formAnno.name();

				if (!formAnno.value().equals(Class.class))
					sourceClass = formAnno.value();
			}

			// With no annotation the form stored by parseSourceData is returned, which is null
			// unless a parameter declared earlier in the handler already triggered a parse with a
			// form, so parameter order matters here.
			if (sourceFormName == null && sourceClass == null)
				return webRequest.getAttribute(SOURCEFORM_KEY, NativeWebRequest.SCOPE_REQUEST);
			else
				return getForm(webRequest, localeContext, sourceFormName, sourceClass);
		}

		// A SourceData, List, SourceInfos, Query or bean parameter all receive views of the same
		// parsed data.
		SourceData sourceData = parseSourceData(parameter, mavContainer, webRequest, localeContext);

		return getArgumentValue(sourceData, paramType);
	}

	private SourceData parseSourceData(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, LocaleContext localeContext) throws Exception {
		SourceData sourceData = (SourceData) webRequest.getAttribute(SOURCEDATA_KEY, NativeWebRequest.SCOPE_REQUEST);

		if (sourceData != null)
			return sourceData;

		boolean lenient = false;

		Class paramType = parameter.getParameterType();

		// Defaults: at least one item with no upper bound; SourceInfos allows zero items, and a
		// bean type allows exactly one.
		int min = 1;
		int max = Integer.MAX_VALUE;

		String sourceFormName = null;
		Class sourceClass = null;

		// For SourceData<T> or List<T> the type argument chooses the form; a raw type leaves
		// sourceClass null, which leads to formless parsing.
		if (SourceData.class.equals(paramType) || List.class.equals(paramType)) {
			Type genericType = parameter.getGenericParameterType();

			if (genericType instanceof ParameterizedType) {
				sourceClass = (Class) ((ParameterizedType) genericType).getActualTypeArguments()[0];
			}
		} else if (SourceInfos.class.equals(paramType)) {
			min = 0;
		} else if (!paramType.equals(Class.class)) {
			sourceClass = paramType;
			max = 1;
		}

		boolean isQuery = false;
		// Query selects the query sources and drops the class so no form is looked up for it.
		if (Query.class == sourceClass) {
			isQuery = true;
			sourceClass = null;
		}

		// @Source replaces the min/max/lenient defaults; a class given in it is applied after the
		// Query check, so with Query as the parameter type and a class in @Source the result is a
		// form-bound query source.
		Source sourceFormAnno = parameter.getParameterAnnotation(Source.class);

		if (sourceFormAnno != null) {
			min = sourceFormAnno.min();
			max = sourceFormAnno.max();

			lenient = sourceFormAnno.lenient();

			if (sourceFormAnno.form().length() > 0)
				sourceFormName = sourceFormAnno.form();

			if (!sourceFormAnno.value().equals(Class.class))
				sourceClass = sourceFormAnno.value();
		}

		// A form is looked up only when a name or a class is known; otherwise parsing is formless.
		XMLForm xmlform = sourceFormName == null && sourceClass == null ? null : getForm(webRequest, localeContext,
				sourceFormName, sourceClass);

		// Stored so a later XMLForm parameter without annotation receives the form this parse
		// used.
		if (xmlform != null)
			webRequest.setAttribute(SOURCEFORM_KEY, xmlform, NativeWebRequest.SCOPE_REQUEST);

		HttpServletRequest req = webRequest.getNativeRequest(HttpServletRequest.class);
		// A positive content length means a body to parse; per the servlet API an unknown length
		// is -1, so such a request falls to the parameter-map branch.
		if (req.getContentLength() > 0) {
			// Without a declared charset the body is decoded as UTF-8.
			String encoding = req.getCharacterEncoding();
			if (encoding == null)
				encoding = "UTF-8";

			String requestString = readRequestString(encoding, req.getInputStream());

			// Only a text/xml or application/xml Content-Type selects XML; any other or missing
			// type is parsed as JSON.
			if (isXmlMediaType(req)) {
				if (xmlform == null) {
					if (isQuery) {
						sourceData = xmlFormPort.parseData(localeContext, new FormlessXMLQuerySource(requestString));
					} else {
						sourceData = xmlFormPort.parseData(localeContext, new FormlessXMLDataSource(requestString));
					}
				} else if (isQuery) {
					sourceData = xmlFormPort.parseData(localeContext, new XMLQuerySource(xmlform, requestString));
				} else {
					sourceData = xmlFormPort.parseData(localeContext, new XMLDataSource(xmlform, requestString, lenient));
				}
			} else {
				if (xmlform == null) {
					if (isQuery) {
						sourceData = xmlFormPort.parseData(localeContext, new FormlessJSONQuerySource(requestString));
					} else {
						sourceData = xmlFormPort.parseData(localeContext, new FormlessJSONDataSource(requestString));
					}
				} else if (isQuery) {
					sourceData = xmlFormPort.parseData(localeContext, new JSONQuerySource(xmlform, requestString));
				} else {
					sourceData = xmlFormPort.parseData(localeContext, new JSONDataSource(xmlform, requestString, lenient));
				}
			}
		} else {
			// Request parameters can be mapped only through a form, so a bodiless request whose
			// parameter had no form is rejected.
			if (xmlform == null)
				throw new IllegalArgumentException("HTTP method '" + req.getMethod()
						+ "' not support formless data");

			sourceData = xmlFormPort.parseData(localeContext, new FlatMapDataSource(xmlform, req.getParameterMap(), lenient));
		}

		List dataList = sourceData.getData();

		int size = dataList.size();
		// E.g. a bean parameter (max 1) with a body holding 2 items fails with "The maximum number
		// of data items is 1".
		if (size < min || size > max) {
			throw new XMLFormException("c.form.data", size < min ? "The minimum number of data items is " + min
					: "The maximum number of data items is " + max);
		}

		// A single item that is itself an XMLFormException marks an invalid form and is rejected.
		if (size == 1 && dataList.get(0) instanceof XMLFormException)
			throw new XMLFormException("c.form.data", "Must not be invalidform");

		Method handlerMethod = parameter.getMethod();

		// Post-processors run in list order; a non-null return replaces the data passed to the
		// next one, and null keeps it.
		for (int i = 0; i < handlerMethodSourceDataPostProcessors.size(); i++) {
			SourceData newData = handlerMethodSourceDataPostProcessors.get(i).postProcessSourceData(localeContext,
					webRequest, handlerMethod, sourceData);
			if (newData != null)
				sourceData = newData;
		}

		// The error check runs after post-processing, so it applies to whatever data the last
		// processor returned.
		if (sourceData.getSourceInfos().hasError()) {
			throw new XMLFormException("c.form.data", null, sourceData.getSourceInfos().getInvalidForms());
		}

		// Cached only after every check passes, so when parsing fails here resolveException finds
		// no source data and reports without invalid forms from it.
		webRequest.setAttribute(SOURCEDATA_KEY, sourceData, NativeWebRequest.SCOPE_REQUEST);

		return sourceData;
	}

	private Object getArgumentValue(SourceData sourceData, Class paramType) {
		if (SourceData.class.equals(paramType))
			return sourceData;
		else if (List.class.equals(paramType))
			return sourceData.getData();
		else if (SourceInfos.class.equals(paramType))
			return sourceData.getSourceInfos();
		else {
			List data = sourceData.getData();

			if (data.size() > 0)
				return data.get(0);
			else
				return null;
		}
	}

	public boolean supportsReturnType(MethodParameter returnType) {
		Result result = returnType.getMethodAnnotation(Result.class);

		return result != null || ResultData.class.isAssignableFrom(returnType.getParameterType())
				|| ResultInfos.class.isAssignableFrom(returnType.getParameterType())
				|| isSupport(returnType.getParameterType());
	}

	public void handleReturnValue(Object returnValue, MethodParameter returnType,
			ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws Exception {
		doHandleReturnValue(returnValue, returnType, mavContainer, webRequest);
	}

	/**
	 * Builds the ResultData from the return value, picks form, version, format and compactness,
	 * then writes the text directly to the response instead of rendering a view.
	 */
	private void doHandleReturnValue(Object returnValue, MethodParameter returnType,
			ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws Exception {
		if (xmlFormPort == null)
			throw new IllegalStateException("Must set XMLFormPort");

		HttpServletRequest servletRequest = webRequest.getNativeRequest(HttpServletRequest.class);

		// The negotiated media type drives the version fallback, XML versus JSON, and the bodytype
		// parameter.
		MediaType mediaType = getFormatMediaType(webRequest);
		String formatVersion = null;

		SourceData sourceData = (SourceData) webRequest.getAttribute(SOURCEDATA_KEY,
				NativeWebRequest.SCOPE_REQUEST);

		// The version is chosen in this order: the _xfversion parameter on GET, then the version
		// of the parsed source, then the media type's "version" parameter, then defaultVersion.
		// A source without a version goes on to the media type.
		String getVersion = getGetParam(servletRequest, GET_KEY_VERSION);
		if (!FormUtils.isEmpty(getVersion)) {
			formatVersion = getVersion;
		} else if (sourceData != null) {
			// Invalid forms in the parsed source are raised here, in the branch taken only when no
			// _xfversion GET parameter was given.
			if (sourceData.getSourceInfos().hasError()) {
				throw new XMLFormException("c.form.data", "", sourceData.getSourceInfos().getInvalidForms());
			}

			formatVersion = sourceData.getSourceInfos().getVersion();
		}
		if (FormUtils.isEmpty(formatVersion)) {
			formatVersion = getVersionParameter(mediaType);
		}

		// resolve result data form and java bean info

		boolean emptyFormName = false;

		Class resultClass = null;
		String resultFormName = null;

		Result resultFormAnno = returnType.getMethodAnnotation(Result.class);

		if (resultFormAnno != null) {
			if (resultFormAnno.form().length() > 0) {
				resultFormName = resultFormAnno.form();
			} else {
				emptyFormName = true;
			}

			if (!resultFormAnno.value().equals(Class.class))
				resultClass = resultFormAnno.value();
		}

		// Container classes in @Result carry no form, so they are dropped and the class is
		// inferred from the data instead.
		if (resultClass != null
				&& (List.class.isAssignableFrom(resultClass) || ResultInfos.class.isAssignableFrom(resultClass)
						|| ResultData.class.isAssignableFrom(resultClass)))
			resultClass = null;

		// result data
		ResultData resultData = null;

		// A null or void return produces an empty data list on the shared per-request ResultData.
		if (returnValue == null) {
			// void return
			resultData = getResultData(webRequest);

			resultData.setData(new ArrayList(0));
		} else if (returnValue instanceof ResultInfos) {
			// result infos
			resultData = getResultData(webRequest);
			// Only the infos are replaced; data the handler stored through a ResultData parameter
			// stays.
			resultData.setResultInfos((ResultInfos) returnValue);
		} else if (returnValue instanceof List) {
			// multiple scanner class list
			resultData = getResultData(webRequest);

			resultData.setData((List) returnValue);

			// The form class is taken from the runtime class of the first element; an empty list
			// yields null and, without a form name, formless output.
			if (resultClass == null)
				resultClass = getClassFromList(resultData.getData());
		} else if (returnValue instanceof ResultData) {
			resultData = (ResultData) returnValue;

			if (resultClass == null)
				resultClass = getClassFromList(resultData.getData());
		} else {
			// single scanner class
			resultData = getResultData(webRequest);

			List data = new ArrayList(1);
			data.add(returnValue);

			resultData.setData(data);

			// A plain object is wrapped in a one-element list and the result is marked single.
			resultData.getResultInfos().setSingle(true);

			if (resultClass == null)
				resultClass = getClassFromList(resultData.getData());
		}

		LocaleContext localeContext = resolveLocaleContext(servletRequest);

		// A form the handler already set on the ResultData is kept; otherwise it comes from the
		// @Result name or the resolved class.
		if (resultData.getForm() == null)
			resultData.setForm(resultFormName == null && resultClass == null ? null : getForm(webRequest,
					localeContext, resultFormName, resultClass));

		// Result post-processors run in list order; a non-null return replaces the data passed on.
		for (int i = 0; i < handlerMethodResultDataPostProcessors.size(); i++) {
			ResultData newData = handlerMethodResultDataPostProcessors.get(i).postProcessResultData(localeContext,
					webRequest, returnType, resultData);
			if (newData != null)
				resultData = newData;
		}

		long totalResult = resultData.getResultInfos().getTotalResults();
		int dataSize = resultData.getData().size();

		// Fills the total only when none was set, e.g. total 0 with 5 items becomes 5, while a
		// handler-set total such as 120 for a paged list of 5 is kept.
		if (totalResult == 0 && dataSize > 0)
			resultData.getResultInfos().setTotalResults(dataSize);

		/**
		 * format data & write data
		 */
		String result = null;

		boolean isXml = false;

		// first get _xfformat parameter
		if ("xml".equals(getGetParam(servletRequest, GET_KEY_FORMAT))) {
			isXml = true;
		} else {
			isXml = isXmlMediaType(mediaType);
		}
		
		if (isXml) {
			DataXMLFormat.Options opts = new DataXMLFormat.Options();
			opts.setVersion(formatVersion);

			// Without a form the static formatter is used instead of the port.
			if (resultData.getForm() == null) {
				result = DataXMLFormat.resultToXML(resultData, opts);
			} else {
				result = xmlFormPort.formatData(localeContext, new DataXMLFormat(resultData, opts));
			}
		} else {
			boolean isCompact = false;

			// first get _xfbodytype parameter
			String bodyType = getGetParam(servletRequest, GET_KEY_BODYTYPE);

			// Compact precedence: the _xfbodytype GET parameter, the media type's bodytype
			// parameter, the @Result compact threshold, then defaultCompact; e.g. @Result compact
			// 20 with 25 items is compact and with 19 is not.
			if ("compact".equals(bodyType)) {
				isCompact = true;
			} else if ("compact".equals(getBodyTypeParameter(mediaType))) {
				isCompact = true;
			} else if (resultFormAnno != null && resultFormAnno.compact() != -1) {
				isCompact = resultData.getData().size() >= resultFormAnno.compact();
			} else if (defaultCompact != -1) {
				isCompact = resultData.getData().size() >= defaultCompact;
			}

			DataJSONFormat.Options opts = new DataJSONFormat.Options();
			opts.setCompact(isCompact);
			opts.setVersion(formatVersion);

			if (resultData.getForm() == null) {
				result = DataJSONFormat.resultToJson(resultData, opts);
			} else {
				result = xmlFormPort.formatData(localeContext, new DataJSONFormat(resultData, opts));
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("Response data: {}", result);

		HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);

		// Set before getWriter so the servlet container encodes the written text in UTF-8.
		response.setContentType(isXml ? XML_UTF8 : JSON_UTF8);

		PrintWriter writer = response.getWriter();
		writer.write(result);
		writer.flush();

		// Marks the request as handled so Spring renders no view afterwards.
		mavContainer.setRequestHandled(true);
	}

	/**
	 * Uses the first element's runtime class as representative of the whole list; an empty list
	 * gives null.
	 */
	private Class getClassFromList(List list) {
		if (list.size() == 0)
			return null;
		else
			return list.get(0).getClass();
	}

	/**
	 * Prefers the servlet-aware resolver when configured so the locale can come from the request.
	 */
	private LocaleContext resolveLocaleContext(HttpServletRequest request) {
		if (httpServletLocaleContextResolver != null)
			return httpServletLocaleContextResolver.resolveLocaleContext(request);
		else
			return localeContextResolver.resolveLocaleContext();
	}

	/**
	 * Creates the ResultData on first use and stores it, so argument resolution and return
	 * handling in one request share it.
	 */
	private ResultData getResultData(NativeWebRequest webRequest) {
		ResultData resultData = (ResultData) webRequest.getAttribute(RESULTDATA_KEY,
				NativeWebRequest.SCOPE_REQUEST);

		if (resultData == null) {
			resultData = new ResultData();

			webRequest.setAttribute(RESULTDATA_KEY, resultData, NativeWebRequest.SCOPE_REQUEST);
		}

		return resultData;
	}

	/**
	 * Only XMLFormException, ActionException and SourceException are handled; for anything else
	 * null is returned so other exception resolvers can act.
	 */
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response,
			Object handler, Exception ex) {
		// SCOPE_REQUEST attributes of the web request are servlet request attributes, so the
		// cached source data is read directly here.
		SourceData sourceData = (SourceData) request.getAttribute(SOURCEDATA_KEY);

		XMLFormException exception = null;

		if(ex instanceof XMLFormException) {
			exception = (XMLFormException) ex;
		}else if(ex instanceof ActionException) {
			ActionException aex = (ActionException) ex;
			
			if (sourceData != null) {
				// An ActionException keeps the invalid forms of the parsed source when there is
				// one.
				exception = new XMLFormException(aex.getFaultCode(), aex.getFaultString(), sourceData
						.getSourceInfos().getInvalidForms());
			} else {
				exception = new XMLFormException(aex.getFaultCode(), aex.getFaultString());
			}
		}else if(ex instanceof SourceException) {
			SourceException se = (SourceException) ex;
			
			exception = new XMLFormException("c.form.data", null, se.getInvalidForms());
		}
		
		if(exception == null)
			return null;

		LocaleContext localeContext = resolveLocaleContext(request);

		MediaType mediaType = getFormatMediaType(new ServletWebRequest(request));

		String result = null;

		String formatVersion = null;

		if (sourceData != null) {
			formatVersion = sourceData.getSourceInfos().getVersion();
		}
		// Version comes from the parsed source, then the media type, then defaultVersion; the _xf
		// GET parameters are not consulted on this path.
		if (FormUtils.isEmpty(formatVersion)) {
			formatVersion = getVersionParameter(mediaType);
		}

		if (isXmlMediaType(mediaType)) {
			DataXMLFormat.Options opts = new DataXMLFormat.Options();
			opts.setVersion(formatVersion);

			// Errors are always formatted through the port, with or without a form.
			result = xmlFormPort.formatData(localeContext, new DataXMLFormat(exception, opts));
		} else {
			DataJSONFormat.Options opts = new DataJSONFormat.Options();
			opts.setVersion(formatVersion);

			result = xmlFormPort.formatData(localeContext, new DataJSONFormat(exception, opts));
		}

		if (logger.isDebugEnabled())
			logger.debug("Response exception: {}", result);

		// The formatted text is carried by a view so Spring writes it when it renders the returned
		// ModelAndView.
		ExceptionView view = new ExceptionView(isXmlMediaType(mediaType) ? XML_UTF8 : JSON_UTF8, result);
		ModelAndView mv = new ModelAndView();
		mv.setView(view);

		return mv;
	}

	/**
	 * Reads the whole stream in 1024-character chunks until read returns -1; the stream is not
	 * closed here.
	 */
	private String readRequestString(String encoding, InputStream in) throws UnsupportedEncodingException,
			IOException {
		InputStreamReader reader = new InputStreamReader(in, encoding);

		char[] buffer = new char[1024];
		int len = reader.read(buffer);

		StringBuffer sb = new StringBuffer();
		while (len != -1) {
			sb.append(buffer, 0, len);

			len = reader.read(buffer);
		}

		String result = sb.toString();

		if (logger.isDebugEnabled())
			logger.debug("Request data: {}", result);

		return result;
	}

	/**
	 * A form name takes precedence over the class; the cache key is the name or the name
	 * FormFactory derives from the class, so a name and a class that map to the same key share one
	 * entry.
	 */
	private XMLForm getForm(NativeWebRequest webRequest, LocaleContext localeContext, String formName, Class cls) {
		String key = formName != null ? formName : FormFactory.parseFormName(cls);

		Map formMap = (Map) webRequest.getAttribute(XMLFORMS_KEY, NativeWebRequest.SCOPE_REQUEST);

		if (formMap == null) {
			formMap = new HashMap();

			webRequest.setAttribute(XMLFORMS_KEY, formMap, NativeWebRequest.SCOPE_REQUEST);
		}

		XMLForm xmlform = (XMLForm) formMap.get(key);

		if (xmlform == null) {
			xmlform = formName != null ? xmlFormPort.getForm(localeContext, formName) : xmlFormPort.getForm(
					localeContext, cls);

			formMap.put(key, xmlform);
		}

		return xmlform;
	}

	public boolean canRead(Class cls, MediaType mediaType) {
		Form form = (Form) cls.getAnnotation(Form.class);

		if (form != null || SourceData.class.isAssignableFrom(cls) || Query.class.equals(cls)
				|| isSupport(cls))
			return true;
		else
			return false;
	}

	public boolean canWrite(Class cls, MediaType mediaType) {
		Form form = (Form) cls.getAnnotation(Form.class);

		if (form != null || ResultData.class.isAssignableFrom(cls) || XMLFormException.class.isAssignableFrom(cls)
				|| ActionException.class.isAssignableFrom(cls) || isSupport(cls))
			return true;
		else
			return false;
	}

	public List getSupportedMediaTypes() {
		return supportedMediaTypes;
	}

	/**
	 * Converter path: the body is always decoded as UTF-8, parsing is strict, the form comes from
	 * the class alone, and neither min/max checks nor post-processors are applied.
	 */
	public Object read(Class cls, HttpInputMessage input) throws IOException, HttpMessageNotReadableException {
		LocaleContext localeContext = localeContextResolver.resolveLocaleContext();

		boolean lenient = false;

		String requestString = readRequestString("UTF-8", input.getBody());

		DataSource<SourceData> dataSource = null;

		if (isXmlMediaType(input.getHeaders().getContentType())) {
			// Query is parsed without a form; every other class is looked up as a form.
			if (Query.class == cls) {
				dataSource = new FormlessXMLQuerySource(requestString);
			} else {
				dataSource = new XMLDataSource(xmlFormPort.getForm(localeContext, cls), requestString, lenient);
			}
		} else {
			if (Query.class == cls) {
				dataSource = new FormlessJSONQuerySource(requestString);
			} else {
				dataSource = new JSONDataSource(xmlFormPort.getForm(localeContext, cls), requestString, lenient);
			}
		}

		SourceData sourceData = xmlFormPort.parseData(localeContext, dataSource);

		if (sourceData.getSourceInfos().hasError()) {
			throw new XMLFormException("c.form.data", "", sourceData.getSourceInfos().getInvalidForms());
		}

		return getArgumentValue(sourceData, cls);
	}

	/**
	 * Converter path: exceptions are formatted with default options, while data is wrapped in a
	 * ResultData and formatted with the media type's version and bodytype.
	 */
	public void write(Object obj, MediaType mediaType, HttpOutputMessage output) throws IOException,
			HttpMessageNotWritableException {
		LocaleContext localeContext = localeContextResolver.resolveLocaleContext();

		DataFormat<String> dataFormat = null;
		if (obj instanceof XMLFormException) {
			dataFormat = isXmlMediaType(mediaType) ? new DataXMLFormat((XMLFormException) obj, new DataXMLFormat.Options())
					: new DataJSONFormat((XMLFormException) obj);
		} else if (obj instanceof ActionException) {
			ActionException aex = (ActionException) obj;

			XMLFormException exception = new XMLFormException(aex.getFaultCode(), aex.getFaultString());
			dataFormat = isXmlMediaType(mediaType) ? new DataXMLFormat(exception, new DataXMLFormat.Options())
					: new DataJSONFormat(exception);
		} else {
			ResultData resultData = null;

			if (obj == null) {
				resultData = new ResultData();
				resultData.setData(new ArrayList(0));
			} else if (obj instanceof ResultData) {
				resultData = (ResultData) obj;
				List dataList = resultData.getData();

				int dataSize = dataList.size();

				if (dataSize > 0) {
					// The first item stands in for the whole list to pick the form, e.g. a
					// ResultData of 3 beans with total 0 gets total 3 and the form of the first
					// bean's class.
					obj = dataList.get(0);

					if (resultData.getResultInfos().getTotalResults() == 0)
						resultData.getResultInfos().setTotalResults(dataSize);
				} else
					obj = null;
			} else {
				resultData = new ResultData();
				// A single object is reported as one result, marked single.
				resultData.getResultInfos().setTotalResults(1);
				resultData.getResultInfos().setSingle(true);

				List data = new ArrayList(1);
				data.add(obj);
				resultData.setData(data);
			}

			if (resultData.getForm() == null && obj != null)
				resultData.setForm(xmlFormPort.getForm(localeContext, obj.getClass()));

			// Only the media type's version parameter or defaultVersion applies here; there are no
			// GET overrides on this path.
			String formatVersion = getVersionParameter(mediaType);

			if (isXmlMediaType(mediaType)) {
				DataXMLFormat.Options opts = new DataXMLFormat.Options();
				opts.setVersion(formatVersion);

				dataFormat = new DataXMLFormat(resultData, opts);
			} else {
				boolean isCompact = false;

				if ("compact".equals(getBodyTypeParameter(mediaType))) {
					isCompact = true;
				} else if (defaultCompact != -1) {
					isCompact = resultData.getData().size() >= defaultCompact;
				}

				DataJSONFormat.Options opts = new DataJSONFormat.Options();
				opts.setCompact(isCompact);
				opts.setVersion(formatVersion);

				dataFormat = new DataJSONFormat(resultData, opts);
			}
		}

		String result = xmlFormPort.formatData(localeContext, dataFormat);

		// The header echoes the given media type while the bytes are always UTF-8.
		output.getHeaders().setContentType(mediaType);
		output.getBody().write(result.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Uses the first type from the ContentNegotiationManager, falling back to the Accept header
	 * strategy when there is no manager or it rejects the request; an empty result from either
	 * gives application/json.
	 */
	private MediaType getFormatMediaType(NativeWebRequest webRequest) {
		if (contentNegotiationManager != null) {
			try {
				List<MediaType> types = contentNegotiationManager.resolveMediaTypes(webRequest);

				if (types.size() == 0)
					return MediaType.APPLICATION_JSON;
				else
					return types.get(0);
			} catch (HttpMediaTypeNotAcceptableException e) {
				e.printStackTrace();
			}
		}

		List<MediaType> types = null;

		try {
			types = headerContentNegotiationStrategy.resolveMediaTypes(webRequest);
		} catch (HttpMediaTypeNotAcceptableException e) {
			e.printStackTrace();
		}

		if (types == null || types.size() == 0)
			return MediaType.APPLICATION_JSON;
		else
			return types.get(0);
	}

	private boolean isXmlMediaType(MediaType mediaType) {
		return mediaType.getType().equals(MediaType.TEXT_XML.getType()) && mediaType.getSubtype().equals(
				MediaType.TEXT_XML.getSubtype())
				|| mediaType.getType().equals(MediaType.APPLICATION_XML.getType())
				&& mediaType.getSubtype().equals(MediaType.APPLICATION_XML.getSubtype());
	}

	private boolean isJsonMediaType(MediaType mediaType) {
		return mediaType.getType().equals(MediaType.APPLICATION_JSON.getType()) && mediaType.getSubtype().equals(
				MediaType.APPLICATION_JSON.getSubtype());
	}

	/**
	 * A request without a Content-Type is not XML, which sends it down the JSON path.
	 */
	private boolean isXmlMediaType(HttpServletRequest req) {
		String type = req.getContentType();

		if (type == null)
			return false;
		else
			return isXmlMediaType(MediaType.valueOf(type));
	}

	/**
	 * E.g. application/json;version=1.0 gives "1.0"; without the parameter defaultVersion is
	 * returned.
	 */
	private String getVersionParameter(MediaType mediaType) {
		String ver = mediaType.getParameter("version");
		if (!FormUtils.isEmpty(ver))
			return ver;

		return defaultVersion;
	}
	
	/**
	 * Returns the media type's bodytype parameter, or null when it is missing or empty.
	 */
	private String getBodyTypeParameter(MediaType mediaType) {
		String ver = mediaType.getParameter("bodytype");
		if (!FormUtils.isEmpty(ver))
			return ver;

		return null;
	}

	/**
	 * Returns the query parameter only for GET requests, lower-cased so "XML" matches "xml"; an
	 * empty value or any other method gives null.
	 */
	private String getGetParam(HttpServletRequest servletRequest, String key) {
		if (servletRequest == null)
			return null;

		if ("GET".equals(servletRequest.getMethod())) {
			String value = servletRequest.getParameter(key);

			if (FormUtils.isEmpty(value))
				return null;
			else
				return value.toLowerCase();
		}

		return null;
	}

	/**
	 * True as soon as any configured TypeSupporter accepts the class.
	 */
	private boolean isSupport(Class cls) {
		for (int i = 0; i < typeSupporters.size(); i++) {
			if (typeSupporters.get(i).isSupport(cls))
				return true;
		}

		return false;
	}

	/**
	 * Reports the highest precedence to components that sort by Ordered.
	 */
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
