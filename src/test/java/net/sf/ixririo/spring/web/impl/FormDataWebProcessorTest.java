/*
 * Runs web requests through MockMvc and checks how handler parameters are filled and how results
 * and faults are written back. JSON bodies, XML bodies or plain request parameters become beans,
 * item lists, SourceData, SourceInfos, Query, XMLForm or LocaleContext arguments. Returned beans,
 * lists, ResultData or ResultInfos, and thrown faults, come back as an envelope with version, head
 * and body. The nested App configuration registers both controllers under one shared context, and
 * each test reads the answer through the perform, call and text helpers. The last test calls the
 * two pastport creators directly and checks their locale against LocaleContextHolder.
 */
package net.sf.ixririo.spring.web.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jakarta.servlet.ServletException;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.XMLFormException;
import net.sf.ixririo.action.ActionException;
import net.sf.ixririo.data.ResultData;
import net.sf.ixririo.data.ResultInfos;
import net.sf.ixririo.data.SourceData;
import net.sf.ixririo.data.SourceException;
import net.sf.ixririo.data.SourceInfos;
import net.sf.ixririo.form.XMLForm;
import net.sf.ixririo.query.Query;
import net.sf.ixririo.spring.Person;
import net.sf.ixririo.spring.annotation.Form;
import net.sf.ixririo.spring.annotation.Result;
import net.sf.ixririo.spring.annotation.Source;
import net.sf.ixririo.spring.impl.DefaultContextPastportCreator;
import net.sf.ixririo.spring.web.EnableWebXmlForm;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@SpringJUnitWebConfig(FormDataWebProcessorTest.App.class)
class FormDataWebProcessorTest {

	/**
	 * The default version "2.2" is used when no request parameter, media type or posted version
	 * gives one. Per the compact assertions, 3 items reach compact 3 and are written compact,
	 * while 2 items stay flat.
	 */
	@Configuration
	@EnableWebMvc
	@EnableWebXmlForm(version = "2.2", compact = 3)
	static class App {
		@Bean
		PersonController personController() {
			return new PersonController();
		}

		@Bean
		PersonRestController personRestController() {
			return new PersonRestController();
		}
	}

	@Controller
	static class PersonController {
		/**
		 * Setting id 7 shows that the handler ran on the parsed bean. A bare Person parameter
		 * takes at most one item: posting two answers "The maximum number of data items is 1".
		 */
		@PostMapping("/persons")
		@Result
		public Person create(Person person) {
			person.setId(7L);
			return person;
		}

		/**
		 * This is a GET with no body, so the bean is filled from request parameters.
		 */
		@GetMapping("/persons/find")
		@Result
		public Person find(Person person) {
			return person;
		}

		/**
		 * The min and max bounds apply to the number of posted items. One item answers a
		 * c.form.data fault saying the minimum is 2.
		 */
		@PostMapping("/persons/batch")
		@Result(Person.class)
		public List<Person> createAll(@Source(min = 2, max = 3) List<Person> persons) {
			return persons;
		}

		/**
		 * With lenient set, an unknown property such as "nick" is skipped instead of failing the
		 * whole request.
		 */
		@PostMapping("/persons/lenient")
		@Result
		public Person lenient(@Source(lenient = true) Person person) {
			return person;
		}

		@PostMapping("/persons/count")
		@ResponseBody
		public String count(SourceData<Person> data, SourceInfos infos) {
			// get(1) needs at least two items, which the test supplies. The version comes from the
			// posted body, so the test expects "2 B 3.1".
			return data.getData().size() + " " + data.getData().get(1).getName() + " " + infos.getVersion();
		}

		@PostMapping("/query")
		@ResponseBody
		public String query(Query query) {
			// With no form named, the criteria is a Map keyed by property name. The head fields
			// maxresults and firstresult feed the paging getters, giving "10 20 Ann".
			return query.getMaxResults() + " " + query.getFirstResult() + " " + ((Map<?, ?>) query.getCriteria()).get("name");
		}

		@PostMapping("/query/persons")
		@ResponseBody
		public String personQuery(@Source(Person.class) Query query) {
			// Naming Person.class turns the criteria into a Person, so the same body gives "10 5".
			return query.getMaxResults() + " " + ((Person) query.getCriteria()).getAge();
		}

		@PostMapping("/forms")
		@ResponseBody
		public String forms(Person person, XMLForm sourceForm, @Form(Person.class) XMLForm classForm) {
			// The unannotated XMLForm resolves to the form of the parsed Person source.
			// @Form(Person.class) resolves to that same instance, so the answer is "person true".
			return sourceForm.getRootForm().getName() + " " + (sourceForm == classForm);
		}

		/**
		 * This handler takes no data parameter, only SourceInfos, so the request fails with a
		 * ServletException whose cause says "not support formless data".
		 */
		@GetMapping("/formless")
		@Result
		public void formless(SourceInfos infos) {
		}

		@GetMapping("/persons")
		@Result(Person.class)
		public List<Person> list(ResultInfos infos) {
			// The explicit total of 40 replaces the item count of 3 in the head. Those 3 items
			// reach the default compact 3, so this body is written compact.
			infos.setTotalResults(40);
			return persons(3);
		}

		@GetMapping("/persons/few")
		@Result(value = Person.class, compact = 10)
		public List<Person> few() {
			return persons(3);
		}

		@GetMapping("/persons/two")
		@Result(Person.class)
		public List<Person> two() {
			return persons(2);
		}

		@GetMapping("/persons/page")
		public ResultData<Person> page(ResultData<Person> shared) {
			ResultData<Person> page = new ResultData<>();
			page.setData(persons(2));
			// The injected ResultData is a different object from the new page, so the total is 12.
			// The returned object is the one that gets written.
			page.getResultInfos().setTotalResults(shared == page ? -1 : 12);
			return page;
		}

		@GetMapping("/persons/total")
		public ResultInfos total() {
			// Returning a bare ResultInfos writes a head whose totalresults is 99.
			ResultInfos infos = new ResultInfos();
			infos.setTotalResults(99);
			return infos;
		}

		@PostMapping("/persons/touch")
		@Result
		public void touch(ResultData<Person> resultData, ResultInfos infos) {
			// The answer is 5 only when the ResultInfos parameter is the same object as the
			// injected ResultData's infos, and the test expects 5.
			infos.setTotalResults(resultData.getResultInfos() == infos ? 5 : -1);
		}

		@GetMapping("/fault/form")
		@Result
		public Person formFault() {
			throw new XMLFormException("c.app", "broken");
		}

		@GetMapping("/fault/action")
		@Result
		public Person actionFault() throws ActionException {
			throw new ActionException("c.session", "not login");
		}

		@GetMapping("/fault/source")
		@Result
		public Person sourceFault() throws SourceException {
			// The nested exception's text becomes the first entry of invalidforms under the
			// c.form.data code.
			throw new SourceException(Arrays.asList(new XMLFormException("c.form.data", "[0] bad name")));
		}

		@GetMapping("/locale")
		@ResponseBody
		public String locale(LocaleContext ctx) {
			return ctx.getLocale().toString();
		}
	}

	@RestController
	static class PersonRestController {
		@PostMapping("/rest/persons")
		public Person echo(@RequestBody Person person) {
			person.setId(3L);
			return person;
		}

		@GetMapping("/rest/persons")
		public ResultData<Person> all() {
			ResultData<Person> data = new ResultData<>();
			data.setData(persons(2));
			return data;
		}
	}

	/**
	 * Builds persons P1 to P<count> with ages 21 to 20+count. For example, count 2 gives P1 aged
	 * 21 and P2 aged 22.
	 */
	static List<Person> persons(int count) {
		List<Person> list = new ArrayList<>();
		for (int i = 1; i <= count; i++)
			list.add(new Person("P" + i, 20 + i));
		return list;
	}

	private MockMvc mvc;

	@BeforeEach
	void setUp(WebApplicationContext context) {
		// A fresh MockMvc is built for each test from the injected web context.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	private MockHttpServletResponse perform(RequestBuilder request) throws Exception {
		return mvc.perform(request).andReturn().getResponse();
	}

	private JSONObject call(RequestBuilder request) throws Exception {
		return new JSONObject(perform(request).getContentAsString());
	}

	private String text(RequestBuilder request) throws Exception {
		return perform(request).getContentAsString();
	}

	/**
	 * Posts the body with a JSON content type so the JSON reader parses it.
	 */
	private static RequestBuilder postJson(String path, String body) {
		return post(path).contentType(MediaType.APPLICATION_JSON).content(body);
	}

	private static JSONObject head(JSONObject answer) {
		return answer.getJSONObject("head");
	}

	@Test
	void postedItemComesBackAsResultEnvelope() throws Exception {
		// The posted version "2.0" is echoed back, and the single returned bean counts as 1 total
		// result.
		JSONObject answer = call(postJson("/persons", "{\"version\":\"2.0\",\"head\":{},\"body\":[{\"name\":\"Ann\",\"age\":31}]}"));

		assertEquals("ok", head(answer).getString("faultcode"));
		assertEquals(1, head(answer).getInt("totalresults"));
		JSONObject item = answer.getJSONArray("body").getJSONObject(0);
		assertEquals("Ann", item.getString("name"));
		assertEquals(31, item.getInt("age"));
		assertEquals(7, item.getInt("id"));
		assertEquals("2.0", answer.getString("version"));
	}

	@Test
	void xmlBodyFillsTheBeanAndXmlIsAnswered() throws Exception {
		// The XML content type selects the XML reader, and the XML Accept header selects XML
		// output. The posted version 2.1 is echoed.
		MockHttpServletResponse response = perform(post("/persons").contentType(MediaType.APPLICATION_XML)
				.accept(MediaType.APPLICATION_XML)
				.content("<xmlform><version>2.1</version><head/><body><person><name>Bob</name><age>40</age></person></body></xmlform>"));

		String xml = response.getContentAsString();
		assertTrue(response.getContentType().startsWith("application/xml"), response.getContentType());
		assertTrue(xml.contains("<name>Bob</name>") && xml.contains("<age>40</age>") && xml.contains("<id>7</id>"), xml);
		assertTrue(xml.contains("<version>2.1</version>"), xml);
	}

	@Test
	void everyItemAndTheHeadReachTheirParameters() throws Exception {
		// Two items fit the batch bounds of 2 to 3, so both come back.
		assertEquals("2 B 3.1", text(postJson("/persons/count", "{\"version\":\"3.1\",\"body\":[{\"name\":\"A\"},{\"name\":\"B\"}]}")));
		assertEquals(2, call(postJson("/persons/batch", "{\"body\":[{\"name\":\"A\"},{\"name\":\"B\"}]}"))
				.getJSONArray("body").length());
	}

	@Test
	void queryGetsPagingAndCriteriaWithAndWithoutForm() throws Exception {
		String body = "{\"head\":{\"maxresults\":10,\"firstresult\":20},\"body\":[{\"name\":\"Ann\",\"age\":5}]}";
		assertEquals("10 20 Ann", text(postJson("/query", body)));
		assertEquals("10 5", text(postJson("/query/persons", body)));
	}

	@Test
	void requestParametersFillTheBeanWithoutBody() throws Exception {
		// _xfformat=json picks JSON output for a GET that sends no Accept header.
		JSONObject item = call(get("/persons/find").param("name", "Ann").param("age", "5").param("_xfformat", "json"))
				.getJSONArray("body").getJSONObject(0);
		assertEquals("Ann", item.getString("name"));
		assertEquals(5, item.getInt("age"));

		ServletException e = assertThrows(ServletException.class, () -> perform(get("/formless")));
		assertTrue(e.getCause().getMessage().contains("not support formless data"));
	}

	@Test
	void itemCountsOutsideTheBoundsFail() throws Exception {
		JSONObject tooFew = head(call(postJson("/persons/batch", "{\"body\":[{\"name\":\"A\"}]}")));
		assertEquals("c.form.data", tooFew.getString("faultcode"));
		assertEquals("The minimum number of data items is 2", tooFew.getString("faultstring"));

		// /persons takes one bean, so two items exceed its maximum of 1.
		JSONObject tooMany = head(call(postJson("/persons", "{\"body\":[{\"name\":\"A\"},{\"name\":\"B\"}]}")));
		assertEquals("The maximum number of data items is 1", tooMany.getString("faultstring"));
	}

	@Test
	void invalidItemsFailAndLenientSkipsUnknownNames() throws Exception {
		// The second item's age "abc" cannot be read. Its invalidforms entry starts with the item
		// index "[1]" and names the field.
		JSONObject invalid = head(call(postJson("/persons/batch", "{\"body\":[{\"name\":\"A\"},{\"age\":\"abc\"}]}")));
		assertEquals("c.form.data", invalid.getString("faultcode"));
		String named = invalid.getJSONArray("invalidforms").getJSONObject(0).getString("faultstring");
		assertTrue(named.startsWith("[1]") && named.contains("age"), named);

		String unknown = "{\"body\":[{\"name\":\"A\",\"nick\":\"x\"}]}";
		// Without lenient, the unknown "nick" property fails as c.form.data.
		assertEquals("c.form.data", head(call(postJson("/persons", unknown))).getString("faultcode"));
		assertEquals("A", call(postJson("/persons/lenient", unknown)).getJSONArray("body").getJSONObject(0).getString("name"));
	}

	@Test
	void xmlformParameterGetsTheSourceFormOrTheNamedOne() throws Exception {
		assertEquals("person true", text(postJson("/forms", "{\"body\":[{\"name\":\"A\"}]}")));
	}

	@Test
	void resultParametersShareTheRequestsResult() throws Exception {
		assertEquals(40, head(call(get("/persons"))).getInt("totalresults"));

		// An empty body list is accepted because touch sets no minimum, and nothing is returned,
		// so body is empty.
		JSONObject touched = call(postJson("/persons/touch", "{\"body\":[]}"));
		assertEquals(5, head(touched).getInt("totalresults"));
		assertEquals(0, touched.getJSONArray("body").length());
	}

	@Test
	void resultDataAndResultInfosReturnsAreWritten() throws Exception {
		JSONObject page = call(get("/persons/page"));
		assertEquals(12, head(page).getInt("totalresults"));
		assertEquals("P2", page.getJSONArray("body").getJSONObject(1).getString("name"));

		assertEquals(99, head(call(get("/persons/total"))).getInt("totalresults"));
	}

	@Test
	void versionComesFromParameterMediaTypeSourceOrDefault() throws Exception {
		// Each case tests one version source on its own: the _xfversion parameter, the media-type
		// version, the posted version, and then the "2.2" default for a GET or a post without a
		// version.
		assertEquals("3.0", call(get("/persons/two").param("_xfversion", "3.0")).getString("version"));
		assertEquals("2.5", call(get("/persons/two").accept("application/json;version=2.5")).getString("version"));
		assertEquals("2.1", call(postJson("/persons", "{\"version\":\"2.1\",\"body\":[{\"name\":\"A\"}]}")).getString("version"));
		assertEquals("2.2", call(get("/persons/two")).getString("version"));
		assertEquals("2.2", call(postJson("/persons", "{\"body\":[{\"name\":\"A\"}]}")).getString("version"));
	}

	@Test
	void compactBodyIsChosenByParameterMediaTypeAnnotationOrDefault() throws Exception {
		JSONObject byParameter = call(get("/persons/two").param("_xfbodytype", "compact"));
		assertEquals("compact", head(byParameter).getString("bodytype"));
		// A compact body's first row holds the property names and later rows hold the values. The
		// index of "name" in row 0 therefore locates "P1" in row 1.
		int name = byParameter.getJSONArray("body").getJSONArray(0).toList().indexOf("name");
		assertEquals("P1", byParameter.getJSONArray("body").getJSONArray(1).getString(name));

		assertEquals("compact", head(call(get("/persons/two").accept("application/json;bodytype=compact"))).getString("bodytype"));
		// The expected body types: 3 items under compact 10 are flat, 3 items under the default 3
		// are compact, and 2 items under the default 3 are flat.
		assertEquals("flat", head(call(get("/persons/few"))).getString("bodytype"));
		assertEquals("compact", head(call(get("/persons"))).getString("bodytype"));
		assertEquals("flat", head(call(get("/persons/two"))).getString("bodytype"));
	}

	@Test
	void thrownFaultsComeBackAsFaultEnvelopes() throws Exception {
		JSONObject form = head(call(get("/fault/form")));
		assertEquals("c.app", form.getString("faultcode"));
		assertEquals("broken", form.getString("faultstring"));

		// An ActionException is answered in XML when XML is accepted, with its code and text
		// inside the fault head.
		MockHttpServletResponse action = perform(get("/fault/action").accept(MediaType.APPLICATION_XML));
		assertTrue(action.getContentType().startsWith("application/xml"));
		assertTrue(action.getContentAsString().contains("<faultcode>c.session</faultcode><faultstring>not login</faultstring>"),
				action.getContentAsString());

		JSONObject source = head(call(get("/fault/source")));
		assertEquals("c.form.data", source.getString("faultcode"));
		assertEquals("[0] bad name", source.getJSONArray("invalidforms").getJSONObject(0).getString("faultstring"));
	}

	@Test
	void messageConverterReadsAndWritesFormClassesAndResultData() throws Exception {
		// The converter reads the envelope into the @RequestBody bean and writes the returned bean
		// with totalresults 1.
		JSONObject echo = call(postJson("/rest/persons", "{\"body\":[{\"name\":\"Ann\",\"age\":31}]}"));
		assertEquals(3, echo.getJSONArray("body").getJSONObject(0).getInt("id"));
		assertEquals(1, head(echo).getInt("totalresults"));

		// Two items stay below compact 3, so body entries are objects that getJSONObject can read.
		JSONObject all = call(get("/rest/persons"));
		assertEquals(2, head(all).getInt("totalresults"));
		assertEquals("P2", all.getJSONArray("body").getJSONObject(1).getString("name"));

		// An unreadable age in a @RequestBody envelope still answers a c.form.data fault envelope.
		assertEquals("c.form.data", head(call(postJson("/rest/persons", "{\"body\":[{\"age\":\"x\"}]}"))).getString("faultcode"));
	}

	@Test
	void localeContextParameterReportsTheRequestsLocale() throws Exception {
		assertEquals("zh_CN", text(get("/locale").header("Accept-Language", "zh-CN")));
	}

	@Test
	void pastportCreatorsGiveTheCurrentLocale() {
		// The context pastport reads the locale each time it is asked, so it sees FRENCH after the
		// change. The request pastport keeps the GERMAN locale it had when created.
		LocaleContextHolder.setLocale(Locale.GERMAN);
		try {
			var contextPastport = new DefaultContextPastportCreator().createPastport();
			var requestPastport = new DefaultHttpRequestPastportCreator().createPastport(new MockHttpServletRequest());
			LocaleContextHolder.setLocale(Locale.FRENCH);
			assertEquals(Locale.FRENCH, contextPastport.getLocale());
			assertEquals(Locale.GERMAN, requestPastport.getLocale());
		} finally {
			// Resetting the holder keeps the locale set here from reaching other tests on this
			// thread.
			LocaleContextHolder.resetLocaleContext();
		}
	}
}
