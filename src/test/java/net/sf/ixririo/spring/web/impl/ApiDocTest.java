/*
 * Tests the HTML API documentation pages built from controller and mapping labels. App registers
 * four controllers: a plain labelled one, one with an unprefixed label, a deprecated one and a
 * second one sharing its label, plus a description extractor and one configurer at /docs/. A
 * single MockMvc built once serves most tests, while the last test builds another context with a
 * second configurer. The tests fetch pages as UTF-8 text and check titles, table rows, detail
 * links, tree numbering, fault codes, form and mock JSON, Postman export, Chinese labels,
 * fallbacks for unknown names and the category page.
 */
package net.sf.ixririo.spring.web.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sf.ixririo.spring.Person;
import net.sf.ixririo.spring.annotation.Result;
import net.sf.ixririo.spring.web.EnableWebXmlForm;
import net.sf.ixririo.spring.web.apidoc.ApiDocConfigurer;
import net.sf.ixririo.spring.web.apidoc.builder.HtmlDetailExtractor;
import net.sf.ixririo.spring.web.mapping.ControllerDesc;
import net.sf.ixririo.spring.web.mapping.MappingDesc;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

class ApiDocTest {

	@Configuration
	@EnableWebMvc
	@EnableWebXmlForm
	static class App implements WebMvcConfigurer {
		// As Spring Boot does, so that the Chinese pages keep their text.
		@Override
		public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
			converters.add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
		}

		@Bean
		PersonController personController() {
			return new PersonController();
		}

		@Bean
		HiddenController hiddenController() {
			return new HiddenController();
		}

		@Bean
		OldController oldController() {
			return new OldController();
		}

		@Bean
		OtherOldController otherOldController() {
			return new OtherOldController();
		}

		/**
		 * Every handler gets the description "About" plus its controller's simple name; method
		 * descriptions are null.
		 */
		@Bean
		HtmlDetailExtractor descriptions() {
			return new HtmlDetailExtractor() {
				@Override
				public String extractHandlerDescription(Locale locale, HandlerMethod method) {
					return "About " + method.getBeanType().getSimpleName();
				}

				@Override
				public String extractMethodDescription(Locale locale, HandlerMethod method) {
					return null;
				}
			};
		}

		@Bean
		ApiDocConfigurer docs() {
			// The base path ends in a slash, yet the home page is fetched at /docs and detail
			// links come out as /docs/...; no default list is set.
			return configurer("/docs/", "Docs", null);
		}
	}

	@Configuration
	static class MoreDocs {
		@Bean
		ApiDocConfigurer moreDocs() {
			// A default list that no builder has.
			return configurer("/more", "More", "nosuch");
		}
	}

	/**
	 * Builds a configurer with the given path, title and default list, offering English then
	 * Chinese in insertion order.
	 */
	static ApiDocConfigurer configurer(String basePath, String title, String defaultList) {
		return new ApiDocConfigurer() {
			@Override
			public String getBasePath() {
				return basePath;
			}

			@Override
			public Set<Locale> getApiLocales() {
				return new LinkedHashSet<>(List.of(Locale.ENGLISH, Locale.CHINESE));
			}

			@Override
			public String getApiTitle(Locale locale) {
				return title;
			}

			@Override
			public String getDefaultList() {
				return defaultList;
			}
		};
	}

	@Controller
	@RequestMapping("/persons")
	@ControllerDesc(label = { "en:Persons", "zh:人员" })
	static class PersonController {
		@PostMapping
		@Result
		@MappingDesc(label = { "en:Create", "zh:新建" })
		public Person create(Person person) {
			return person;
		}

		// Deprecated, so its row on the home page is struck through.
		@Deprecated
		@GetMapping
		@Result(Person.class)
		@MappingDesc(label = { "en:List", "zh:列表" })
		public List<Person> list() {
			return List.of();
		}
	}

	/**
	 * Its label has no locale prefix, and the home page test expects it absent.
	 */
	@Controller
	static class HiddenController {
		@GetMapping("/hidden")
		@Result
		@MappingDesc(label = "Hidden")
		public Person hidden() {
			return new Person();
		}
	}

	/**
	 * A deprecated controller strikes through its mappings; OtherOldController shares the label
	 * Old without being deprecated, so both land under /Old with only Ping struck.
	 */
	@Deprecated
	@Controller
	@ControllerDesc(label = "en:Old")
	static class OldController {
		@GetMapping("/old")
		@Result
		@MappingDesc(label = "en:Ping")
		public Person ping() {
			return new Person();
		}
	}

	@Controller
	@ControllerDesc(label = "en:Old")
	static class OtherOldController {
		@GetMapping("/other")
		@Result
		@MappingDesc(label = "en:Pong")
		public Person pong() {
			return new Person();
		}
	}

	/**
	 * Built once in start and shared by every test except the two-configurer one.
	 */
	static MockMvc docs;

	@BeforeAll
	static void start() {
		docs = mvc(App.class);
	}

	/**
	 * Refreshes a new web context from the given configurations and wraps it in MockMvc.
	 */
	static MockMvc mvc(Class<?>... configurations) {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.setServletContext(new MockServletContext());
		context.register(configurations);
		context.refresh();
		return MockMvcBuilders.webAppContextSetup(context).build();
	}

	static String page(MockMvc mvc, String url) throws Exception {
		// Decoded as UTF-8 explicitly so the Chinese labels survive.
		return mvc.perform(get(url)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	static String title(String page) {
		// Seven is the length of "<title>", so the text between the tags is returned; for
		// "<title>Docs - List</title>" that is "Docs - List".
		return page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
	}

	@Test
	void homeListsEveryLabelledMethodWithItsDetailLinks() throws Exception {
		// Home is the list page: each labelled mapping appears as a path of labels beside its URL,
		// with detail links carrying locale=en.
		String home = page(docs, "/docs");

		assertEquals("Docs - List", title(home));
		assertTrue(home.contains(">/Persons/Create</td><td style='text-decoration:none'>/persons</td>"), home);
		assertTrue(home.contains(">/Persons/List</td><td style='text-decoration:line-through'>/persons</td>"), home);
		assertTrue(home.contains(">/Old/Ping</td><td style='text-decoration:line-through'>/old</td>"), home);
		assertTrue(home.contains(">/Old/Pong</td><td style='text-decoration:none'>/other</td>"), home);
		for (String detail : new String[] { "fieldtable", "fieldjsonarray", "formjson", "postman" })
			assertTrue(home.contains("/docs/htmllist/" + detail + "?label=/Persons/Create&locale=en"), detail);
		// Neither the unprefixed label nor a category link appears while only one configurer
		// exists.
		assertFalse(home.contains("Hidden"));
		assertFalse(home.contains("htmlcategory"));
	}

	@Test
	void treeNumbersTheLabelsAndFaultListHasTheFiveCodes() throws Exception {
		// Tree numbering: Persons is the second top-level entry, with its two mappings numbered
		// 2.1 and 2.2.
		String tree = page(docs, "/docs/htmltree?locale=en");
		assertTrue(tree.contains("'>2 Persons</td>") && tree.contains("'>2.1 Create</td>") && tree.contains("'>2.2 List</td>"), tree);

		// The fault page lists the five codes, one of them described as not login.
		String faults = page(docs, "/docs/htmlfault?locale=en");
		for (String code : new String[] { "ok", "c.session", "c.action.permission", "c.form.data", "s.app" })
			assertTrue(faults.contains(">" + code + "</td>"), code);
		assertTrue(faults.contains("not login"));
	}

	@Test
	void detailPagesShowTheFormsAndMockData() throws Exception {
		String table = page(docs, "/docs/htmllist/fieldtable?label=/Persons/Create&locale=en");
		// The field table shows the request method and path, each field as a row such as age typed
		// integer, and mock data where string fields get values like name1.
		assertTrue(table.contains("POST: /persons") && table.contains("<td>age</td><td>age</td><td>integer</td><td>0</td>"), table);
		assertTrue(table.contains("\"name\": \"name1\""), table);

		// Asking the tree page for /Old gathers both controllers labelled Old, each with its
		// extractor description.
		String twoControllers = page(docs, "/docs/htmltree/fieldtable?label=/Old&locale=en");
		assertTrue(twoControllers.contains("About OldController") && twoControllers.contains("About OtherOldController"), twoControllers);

		String array = page(docs, "/docs/htmllist/fieldjsonarray?label=/Persons/List&locale=en");
		assertTrue(array.contains("\"align\": \"right\"") && array.contains("line-through"), array);

		String form = page(docs, "/docs/htmllist/formjson?label=/Persons/Create&locale=en");
		// The form JSON is HTML-escaped inside the page, with the form root named person.
		assertTrue(form.contains("&quot;root&quot;: &quot;person&quot;"), form);

		JSONObject postman = new JSONObject(page(docs, "/docs/htmllist/postman?label=/Persons/Create&locale=en"));
		JSONObject request = postman.getJSONArray("item").getJSONObject(0).getJSONObject("request");
		assertEquals("POST", request.getString("method"));
		assertTrue(request.getJSONObject("body").getString("raw").contains("\"name\": \"name1\""));
		assertEquals("http://localhost", postman.getJSONArray("variable").getJSONObject(0).getString("value"));
	}

	@Test
	void chineseLocaleGivesChineseLabels() throws Exception {
		// locale=zh switches the title and labels, and the page links to both offered locales.
		String home = page(docs, "/docs?locale=zh");
		assertEquals("Docs - 列表", title(home));
		assertTrue(home.contains("/人员/新建"));
		assertTrue(home.contains("href=\"/docs?locale=zh\"") && home.contains("href=\"/docs?locale=en\""));
	}

	@Test
	void unknownNamesFallBackToTheBroaderPage() throws Exception {
		// An unknown list name falls back to the list page; an unknown detail name or label falls
		// back to the tree page.
		assertEquals("Docs - List", title(page(docs, "/docs/nosuch")));
		assertEquals("Docs - Tree", title(page(docs, "/docs/htmltree/nosuch?label=/Persons&locale=en")));
		assertEquals("Docs - Tree", title(page(docs, "/docs/htmltree/fieldtable?label=/Nobody&locale=en")));
	}

	@Test
	void categoriesAreOfferedWithTwoConfigurers() throws Exception {
		// With a second configurer whose default list no builder has, /more falls back to the
		// categories page, and the category page under /docs links to both configurers' lists.
		MockMvc twoDocs = mvc(App.class, MoreDocs.class);
		String more = page(twoDocs, "/more");
		assertEquals("More - Categories", title(more));
		assertTrue(more.contains("href=\"/more/htmlcategory?locale=en\""));
		String categories = page(twoDocs, "/docs/htmlcategory?locale=en");
		assertTrue(categories.contains("<a href=\"/more/htmllist?locale=en\">More</a>") && categories.contains("\">Docs</a>"), categories);
	}
}
