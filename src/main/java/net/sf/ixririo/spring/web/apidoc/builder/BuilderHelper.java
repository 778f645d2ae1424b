/*
 * Builds the shared HTML shell of the API documentation pages and works out, by reflection on a
 * Spring handler method, which XML forms describe its request and response. doCreateHtmlHead opens
 * the page (title, header, a navigation bar of list links and locale links) and leaves an article
 * element open for the caller, and createHtmlEndTag must be called afterwards to close it and
 * insert the ad frames. The first head build starts a background thread that fills asideAds and
 * footerAds from remote JSON, so pages built before it finishes get empty slots. getMethodFormInfo
 * combines getFormInfo's reflective analysis with forms fetched from the DynamicFormPort bean.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.data.ResultData;
import net.sf.ixririo.data.ResultInfos;
import net.sf.ixririo.data.SourceData;
import net.sf.ixririo.data.SourceInfos;
import net.sf.ixririo.data.SourceType;
import net.sf.ixririo.form.Field;
import net.sf.ixririo.form.Form;
import net.sf.ixririo.form.XMLForm;
import net.sf.ixririo.query.Query;
import net.sf.ixririo.spring.annotation.Result;
import net.sf.ixririo.spring.annotation.Source;
import net.sf.ixririo.spring.support.DynamicFormPort;
import net.sf.ixririo.spring.web.apidoc.ApiDocConfigurer;
import net.sf.ixririo.spring.web.apidoc.ApiDocDetailBuilder;
import net.sf.ixririo.spring.web.apidoc.ApiDocListBuilder;
import net.sf.ixririo.spring.web.apidoc.BuildDetailRequest;
import net.sf.ixririo.spring.web.apidoc.BuildListRequest;
import net.sf.ixririo.spring.web.impl.ApiDocBuilder;
import net.sf.ixririo.util.FormUtils;
import net.sf.ixririo.util.I18NText;
import net.sf.ixririo.util.I18NTexts;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.util.UriComponentsBuilder;

public class BuilderHelper {

	/**
	 * Label prefix for the placeholder fields added to "xmlform.anyform" forms; it is looked up by
	 * the request locale and the field index is appended, giving "Any value1" for English.
	 */
	private static final I18NTexts ANY_LABEL = new I18NTexts(){
		{
			put(new I18NText(Locale.CHINESE,"任意值"));
			put(new I18NText(Locale.ENGLISH,"Any value"));
		}
	};

	private ApplicationContext applicationContext;
	/**
	 * Set once by loadAd so the remote fetch runs at most once per helper instance; the two ad
	 * maps are keyed by locale and stay empty until the background thread fills them.
	 */
	private boolean loadedAd=false;
	private I18NTexts asideAds = new I18NTexts();
	private I18NTexts footerAds = new I18NTexts();

	public BuilderHelper(ApplicationContext applicationContext){
		this.applicationContext=applicationContext;
	}

	public StringBuilder createHtmlStartTag(ApiDocListBuilder builder,BuildListRequest req){
		return doCreateHtmlHead(req.getApiDocConfigurer(), req.getLocale(), builder.getLabel(req.getLocale()));
	}

	public StringBuilder createHtmlStartTag(ApiDocDetailBuilder builder,BuildDetailRequest req){
		return doCreateHtmlHead(req.getApiDocConfigurer(), req.getLocale(), req.getDetailTitle());
	}
	/**
	 * Returns a builder holding html, head, body, nav and an open main and article; the caller
	 * appends its content and then passes the builder to createHtmlEndTag. The title is "apiTitle
	 * - title" when the configurer has an API title for the locale, otherwise the page title
	 * alone.
	 */
	private StringBuilder doCreateHtmlHead(ApiDocConfigurer apiDocConfigurer,Locale locale,String title){
		ApiDocBuilder builder = getApiDocBuilder();
		String apiTitle=apiDocConfigurer.getApiTitle(locale);
		StringBuilder html=new StringBuilder();
		html.append("<!DOCTYPE html>\n<html>\n<head>\n");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n");
		if(apiTitle!=null){
			html.append("<title>").append(apiTitle).append(" - ").append(title).append("</title>\n");
		}else{
			html.append("<title>").append(title).append("</title>");
		}
		html.append("<style></style>");
		html.append("</head>\n<body style=\"margin:0px;display:flex;flex-direction:column;\">\n");

		// A custom header replaces the default one; the default header is written only when there
		// is an API title, so with neither the page has no header.
		String apiHeader=apiDocConfigurer.getApiHeader(locale);
		if(apiHeader!=null){
			html.append(apiHeader);
		}else if(apiTitle!=null){
			html.append("<header style='text-align: center;background-color:;padding:12px;'><h1 style='margin:0px;'>").append(apiTitle).append("</h1></header>\n");
		}
		html.append("<nav style='display:flex;flex-direction:row;background-color:#414141;'>");
		String linkStyle="padding:6px;color: white;font-weight:bold;text-decoration:none;";

		// Shared by every list link so that navigating keeps the current language.
		Map<String, String> params=new HashMap<String,String>();
		params.put("locale", locale.toString());

		// Each list builder is reduced to its name and its label in this locale; builders with no
		// label for the locale are left out of the navigation bar.
		builder.getApiDocListBuilders().stream().map((b)->{
			InnerListBuilder p = new InnerListBuilder();
			p.name=b.getName();
			p.label = b.getLabel(locale);
			return p;
		}).filter((b)->(b.label!=null)).forEach((b)->{
			String url=builder.createListUrl(apiDocConfigurer, b.name, params);
			html.append("<a href=\"").append(url).append("\" style='").append(linkStyle).append("'>").
				append(b.label).append("</a>");
		});

		//国际化文本
		List<Locale> labelLocales = new ArrayList<>(apiDocConfigurer.getApiLocales());
		// Locale links appear only when more than one locale is configured. They are sorted by
		// toString ascending and written from the end, so configured locales en and zh produce the
		// zh link first, then en; each link text is that locale's display name in the current
		// locale.
		if(labelLocales.size()>1){
			Comparator<Locale> localeComparator = new Comparator<Locale>(){
				@Override
				public int compare(Locale o1, Locale o2) {
					return o1.toString().compareTo(o2.toString());
				}
			};
			labelLocales.sort(localeComparator);
			// The flex-grow spacer pushes the locale links to the right end of the bar.
			html.append("<span style='flex-grow:1;'></span>");
			for(int i=labelLocales.size()-1;i>=0;i--){
				Locale l = labelLocales.get(i);
				Map<String,String> para = new HashMap<String,String>();
				para.put("locale", l.toString());
				String url = builder.createIndexUrl(apiDocConfigurer, para);
				html.append("<a href=\"").append(url).append("\" style='").append(linkStyle).append("color:#ccc;'>").
					append(l.getDisplayName(locale)).append("</a>");
			}
		}

		html.append("</nav>\n");
		html.append("<main style=\"display:flex;flex:1;padding:0px;\">\n<article style=\"flex:1;\">");

		// Called on every head build but returns at once after the first call.
		loadAd();

		return html;
	}

	/**
	 * Closes the article opened by doCreateHtmlHead, writes the aside ad for the locale or an
	 * empty aside, then the optional footer ad, the credit link and the closing tags.
	 */
	public void createHtmlEndTag(ApiDocConfigurer apiDocConfigurer,Locale locale,StringBuilder html){
		html.append("</article>\n");

		// A null result, as before the background load has stored an entry for this locale, falls
		// back to an empty aside.
		String asideAd = asideAds.getText(locale);
		if(asideAd!=null){
			html.append(asideAd);
		}else{
			html.append("<aside></aside>\n");
		}
		html.append("</main>\n");

		html.append("<footer style='text-align:center;padding:0px;display:flex;flex-direction:column;'>");

		String footerAd = footerAds.getText(locale);
		if(footerAd!=null){
			html.append(footerAd);
		}

		html.append("<article><a href='http://sourceforge.net/projects/javaxmlform' target='javaxmlform' style='color:#eee;'>").append("XMLForm").append("</a></article>");
		html.append("</footer>\n");
		html.append("</body>\n</html>");
	}

	/**
	 * Only runs the reflective analysis; no beans are looked up and no forms are loaded.
	 */
	public boolean hasXmlForm(HandlerMethod method) {
		return getFormInfo(method) != null;
	}

	/**
	 * Returns null when neither a parameter nor the return type is described. An explicit form
	 * name wins over a class; for the header types checked by isHeaderClass no form is fetched, so
	 * the form stays null while the class is still reported.
	 */
	public MethodFormInfo getMethodFormInfo(LocaleContext localeContext, HandlerMethod method) {
		XmlFormInfo info = getFormInfo(method);
		if(info==null){
			return null;
		}
		DynamicFormPort formPort = getDynamicFormPort();
		MethodFormInfoImpl impl=new MethodFormInfoImpl();

		//request
		impl.sourceClass = info.sourceClass;
		impl.sourceType = info.sourceType;
		if(info.sourceForm!=null){
			impl.sourceForm = formPort.getForm(localeContext, info.sourceForm);
		}else if(info.sourceClass!=null && !isHeaderClass(info.sourceClass)){
			impl.sourceForm=formPort.getForm(localeContext, info.sourceClass);
		}
		setAnyFormField(localeContext, impl.sourceForm);

		//response
		impl.resultClass = info.resultClass;
		if(info.resultForm!=null){
			impl.resultForm=formPort.getForm(localeContext, info.resultForm);
		}else if(info.resultClass!=null && !isHeaderClass(info.resultClass)){
			impl.resultForm=formPort.getForm(localeContext, info.resultClass);
		}
		impl.resultSingle = info.resultSingle;
		setAnyFormField(localeContext, impl.resultForm);
		return impl;
	}

	/**
	 * The first parameter that yields a FormOrClass wins and later parameters are ignored; the
	 * return type is analysed independently, and null comes back only when both sides are null.
	 */
	private static XmlFormInfo getFormInfo(HandlerMethod method) {

		FormOrClass sourceFormOrClass=null;
		Parameter[] params = method.getMethod().getParameters();
		for(int i=0;i<params.length;i++){
			sourceFormOrClass=getMethodParameterFormOrClass(params[i]);
			if(sourceFormOrClass!=null){
				break;
			}
		}
		FormOrClass resultFormOrClass =getMethodReturnFormOrClass(method);
		if(sourceFormOrClass==null && resultFormOrClass ==null){
			return null;
		}
		XmlFormInfo info = new XmlFormInfo();
		if(sourceFormOrClass!=null){
			info.sourceClass=sourceFormOrClass.clazz;
			info.sourceForm=sourceFormOrClass.form;
			info.sourceType=sourceFormOrClass.type;
		}
		if(resultFormOrClass !=null){
			info.resultClass= resultFormOrClass.clazz;
			info.resultForm= resultFormOrClass.form;
			info.resultSingle= resultFormOrClass.single;
		}
		return info;
	}

	/**
	 * Acts only on forms containing "xmlform.anyform"; the form is made modifiable before the
	 * three placeholder fields **any1**, **any2** and **any3...** are put into its field map by
	 * name.
	 */
	private void setAnyFormField(LocaleContext localeContext, XMLForm xmlform){
		if(xmlform==null || !xmlform.getForms().containsKey("xmlform.anyform")){
			return;
		}
		xmlform.setModifiable();
		Form form = xmlform.getForms().get("xmlform.anyform");
		addAnyFormField(localeContext, form,"1");
		addAnyFormField(localeContext, form,"2");
		addAnyFormField(localeContext, form,"3...");
	}

	/**
	 * Placeholder fields have an empty type, are not required, and are labelled with the localized
	 * prefix followed by idx.
	 */
	private void addAnyFormField(LocaleContext localeContext, Form form,String idx) {
		Field field = new Field();
		field.setName("**any"+idx+"**");
		field.setType("");
		field.setLabel(ANY_LABEL.getText(localeContext.getLocale())+idx);
		field.setRequired("0");
		form.getFields().put(field.getName(), field);
	}

	/**
	 * The bean is looked up from the context on every call rather than cached.
	 */
	public DynamicFormPort getDynamicFormPort(){
		return applicationContext.getBean(DynamicFormPort.class);
	}

	private ApiDocBuilder getApiDocBuilder(){
		return applicationContext.getBean(ApiDocBuilder.class);
	}

	private static FormOrClass getMethodParameterFormOrClass(Parameter param){
		Class cls = param.getType();
		// isAssignableFrom is called on the parameter type, so it matches the named type and any
		// supertype of it; an Object parameter also ends here.
		if(cls.isAssignableFrom(SourceInfos.class)){
			return new FormOrClass(null, SourceInfos.class);
		}
		SourceType type = cls.isAssignableFrom(Query.class)?SourceType.QUERY:SourceType.FORM;
		Class sourceClass=null;
		String sourceForm=null;
		if(cls.isAssignableFrom(SourceData.class) || cls.isAssignableFrom(List.class)){
			Type paramType = param.getParameterizedType();
			if(paramType instanceof ParameterizedType){
				ParameterizedType parameterizedType = (ParameterizedType)paramType;
				Type[] typeArgs = parameterizedType.getActualTypeArguments();
				if(typeArgs.length>0 && typeArgs[0] instanceof Class){
					sourceClass = (Class)typeArgs[0];
				}
			}
		}
		if(sourceClass!=null && sourceClass.isAssignableFrom(Query.class)){
			type = SourceType.QUERY;
			sourceClass=null;
		}
		net.sf.ixririo.config.annotation.Form form = (net.sf.ixririo.config.annotation.Form)cls.getAnnotation(net.sf.ixririo.config.annotation.Form.class);
		if(form!=null){
			sourceClass=cls;
		}
		Source source = param.getAnnotation(Source.class);
		if(source!=null){
			if(StringUtils.hasText(source.form())){
				sourceForm=source.form();
			}
			// Class.class is treated as "no class given" in the annotation.
			if(!source.value().equals(Class.class)){
				sourceClass=source.value();
			}
			if(sourceClass==null){
				sourceClass=cls;
			}
		}
		if(sourceClass==null && cls.isAssignableFrom(SourceData.class)){
			sourceClass=SourceData.class;
		}
		// With neither a class nor a form name the parameter does not describe a source.
		if(sourceClass==null && sourceForm==null){
			return null;
		}
		return new FormOrClass(sourceForm,sourceClass,type);
	}

	private static FormOrClass getMethodReturnFormOrClass(HandlerMethod method) {
		Class cls = method.getMethod().getReturnType();
		// The primitive void type has the class name "void"; the Void wrapper is checked too.
		if(Void.class.equals(cls) || "void".equals(cls.getName())){
			return null;
		}
		FormOrClass result = getResultAnnotationFormOrClass(method);
		if(result!=null){
			if(StringUtils.hasText(result.form)){
				return new FormOrClass(result.form,null,isSingleResult(cls));
			}else if(!result.clazz.equals(Class.class)){
				return new FormOrClass(null,result.clazz,isSingleResult(cls));
			}
		}
		if(cls.isAssignableFrom(ResultInfos.class)){
			return new FormOrClass(null, ResultInfos.class);
		}
		// Only a concrete class as first type argument is used; a wildcard or type variable falls
		// through to the checks below.
		if(ResultData.class.equals(cls) || cls.isAssignableFrom(List.class)){
			Type returnType=method.getMethod().getGenericReturnType();
			if(returnType instanceof ParameterizedType){
				ParameterizedType parameterizedType = (ParameterizedType)returnType;
				Type[] typeArgs = parameterizedType.getActualTypeArguments();
				if(typeArgs.length>0 && typeArgs[0] instanceof Class){
					return new FormOrClass(null, (Class)typeArgs[0]);
				}
			}
		}
		if(ResultData.class.equals(cls)){
			return new FormOrClass(null, ResultData.class);
		}
		// Reached when @Result is present but gives neither a form name nor a class.
		if(result!=null){
			return new FormOrClass(null, cls, isSingleResult(cls));
		}
		net.sf.ixririo.config.annotation.Form form = (net.sf.ixririo.config.annotation.Form)cls.getAnnotation(net.sf.ixririo.config.annotation.Form.class);
		if(form!=null){
			return new FormOrClass(null, cls,false);
		}
		return null;
	}

	private static FormOrClass getResultAnnotationFormOrClass(HandlerMethod method){
		Result result = method.getMethodAnnotation(Result.class);
		if(result!=null){
			return new FormOrClass(result.form(),result.value());
		}
		return null;
	}

	/**
	 * The three constructors leave the fields they do not take at their defaults (type null,
	 * single false), so a ResultInfos or generic element result is always reported as not single.
	 */
	private static class FormOrClass{
		String form;
		Class clazz;
		SourceType type;
		boolean single;

		public FormOrClass(String form, Class clazz){
			this.form=form;
			this.clazz=clazz;
		}

		public FormOrClass(String form, Class clazz,boolean single){
			this.form=form;
			this.clazz=clazz;
			this.single=single;
		}
		public FormOrClass(String form, Class clazz,SourceType type){
			this.form=form;
			this.clazz=clazz;
			this.type=type;
		}
	}

	/**
	 * Holds form names and classes from reflection before any form has been loaded.
	 */
	private static class XmlFormInfo{
		Class sourceClass;
		String sourceForm;
		SourceType sourceType;

		Class resultClass;
		String resultForm;
		boolean resultSingle;
	}

	/**
	 * Fields are assigned directly by getMethodFormInfo and only read through the interface.
	 */
	private static class MethodFormInfoImpl implements MethodFormInfo{

		XMLForm sourceForm;
		XMLForm resultForm;
		Class sourceClass;
		Class resultClass;
		SourceType sourceType;
		boolean resultSingle;

		@Override
		public XMLForm getSourceForm() {
			return sourceForm;
		}

		@Override
		public XMLForm getResultForm() {
			return resultForm;
		}

		@Override
		public boolean isSingleResult() {
			return resultSingle;
		}

		@Override
		public Class getSourceClass() {
			return sourceClass;
		}

		@Override
		public Class getResultClass() {
			return resultClass;
		}

		@Override
		public SourceType getSourceType() {
			return sourceType;
		}
	}

	/**
	 * False for exactly ResultData and for any type that List is assignable to, such as List,
	 * Collection or Object, so an Object return counts as multiple results.
	 */
	private static boolean isSingleResult(Class cls){
		return !ResultData.class.equals(cls) && !cls.isAssignableFrom(List.class);
	}

	/**
	 * Checks in the opposite direction from the parameter analysis: true for these types and their
	 * subtypes, and false for null.
	 */
	static boolean isHeaderClass(Class cls){
		if(cls==null){
			return false;
		}
		return SourceInfos.class.isAssignableFrom(cls) || SourceData.class.isAssignableFrom(cls)
			|| ResultInfos.class.isAssignableFrom(cls) || ResultData.class.isAssignableFrom(cls);
	}

	// Fetches the ad frames once, in a background thread.
	private void loadAd(){
		// The unlocked check skips the lock once loaded; the recheck inside the lock lets only one
		// caller set the flag and start the thread. The flag is set before fetching, so a failed
		// fetch is not retried.
		if(loadedAd){
			return;
		}
		synchronized(this){
			if(loadedAd){
				return;
			}
			loadedAd=true;
		}
		Runnable run = ()->{
			try{
				String adJson = loadAdJson();
				if(adJson==null){
					return;
				}
				JSONObject obj = new JSONObject(adJson);
				// Both maps are filled while holding the asideAds lock.
				synchronized(asideAds){
					createAdFrame(asideAds, obj.optJSONObject("aside"),"");
					createAdFrame(footerAds, obj.optJSONObject("footer"),"align-self:stretch;");
				}
			}catch(Exception e){
				// Errors are only printed; whatever entries were already added remain in the maps.
				e.printStackTrace();
			}
		};
		new Thread(run).start();
	}

	/**
	 * Used both to build the fetch address and as the required prefix of every ad frame source.
	 */
	private static String BASE_AD_URL="https://svn.code.sf.net/p/javaxmlform/code";

	/**
	 * Reads the whole document as UTF-8, joining lines with "\n"; any failure returns null, which
	 * makes the background thread stop silently.
	 */
	private String loadAdJson(){
		try{
			URL url = new URL(BASE_AD_URL + "/HTML/ad/apidoc.json");
			try(InputStream in = url.openStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				StringBuilder content = new StringBuilder();
				String line;
				while((line = reader.readLine()) != null) {
					content.append(line).append("\n");
				}
				return content.toString();
			}
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Each key of the section is a locale string parsed by FormUtils.parseLocale, and its object
	 * gives src plus optional width and height in pixels; for example {"width":300} adds
	 * "width:300px;". The caller's style is appended last, as the footer passes
	 * align-self:stretch.
	 */
	private void createAdFrame(I18NTexts localeAds,JSONObject sectionObj,String style){
		if(sectionObj==null){
			return;
		}
		Iterator<String> it = sectionObj.keys();
		while(it.hasNext()){
			String key = it.next();
			JSONObject obj = sectionObj.getJSONObject(key);

			String src = obj.optString("src");
			// org.json's optString returns an empty string for a missing key, so an entry without
			// src fails the prefix check and is skipped.
			if(src==null||!src.startsWith(BASE_AD_URL)){
				continue;
			}
			// Double quotes are removed so the value stays inside the double-quoted src attribute.
			src=src.replaceAll("\"", "");
			StringBuilder frame=new StringBuilder();
			frame.append("<iframe src=\"").append(src).append("\"");
			frame.append(" sandbox=\"allow-scripts allow-popups\"");
			frame.append(" referrerpolicy=\"no-referrer\"");
			frame.append(" loading=\"lazy\"");
			frame.append(" style=\"border:none;background:transparent;overflow:hidden;display:block;margin:0;padding:0;outline:none;");
			if(obj.has("width") && !obj.isNull("width")){
				frame.append("width:").append(obj.getInt("width")).append("px;");
			}
			if(obj.has("height") && !obj.isNull("height")){
				frame.append("height:").append(obj.getInt("height")).append("px;");
			}
			frame.append(style);
			frame.append("\"></iframe>");

			localeAds.put(new I18NText(FormUtils.parseLocale(key),frame.toString()));
		}
	}

	/**
	 * name is passed to createListUrl and label becomes the link text.
	 */
	private class InnerListBuilder{
		String name;
		String label;
	}

	/**
	 * The returned context always reports the locale captured here.
	 */
	public static LocaleContext createLocaleContext(Locale locale){
		return new LocaleContext(){
			@Override
			public Locale getLocale() {
				return locale;
			}
		};
	}

	/**
	 * A null map leaves the builder unchanged; parameters are added in the map's iteration order.
	 */
	public static UriComponentsBuilder appendQueryParams(UriComponentsBuilder builder,Map<String,String> parameters){
		if(parameters!=null){
			Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, String> en = it.next();
				builder = builder.queryParam(en.getKey(), en.getValue());
			}
		}
		return builder;
	}
	
	static String getBaseUrl() {
	    ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
	    if(attributes==null){
	    	return null;
	    }
	    HttpServletRequest request = attributes.getRequest();

	    String scheme = request.getScheme();
	    String serverName = request.getServerName();
	    int serverPort = request.getServerPort();
	    String contextPath = request.getContextPath();

	    StringBuilder url = new StringBuilder();
	    url.append(scheme).append("://").append(serverName);

	    if ((scheme.equals("http") && serverPort != 80) || (scheme.equals("https") && serverPort != 443)) {
	        url.append(":").append(serverPort);
	    }

	    if (contextPath != null && !contextPath.isEmpty()) {
	        url.append(contextPath);
	    }

	    return url.toString();
	}

}
