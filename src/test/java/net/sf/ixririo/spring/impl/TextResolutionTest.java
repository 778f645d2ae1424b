/*
 * Tests text resolution for the "gender" value domain in two places: service methods marked
 * @ResolveText, reached through an auto-proxied bean, and form data passing through the MVC layer.
 * Each test builds a fresh web context with context(), optionally overriding settings, and drives
 * controllers with MockMvc posting JSON bodies of one person. It checks that texts follow the
 * locale, that unknown submitted codes become form faults, and that three xmlform settings turn
 * result resolution, submitted-data resolution and value-domain validation on or off.
 */
package net.sf.ixririo.spring.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.ixririo.action.annotation.ResolveText;
import net.sf.ixririo.data.ResultData;
import net.sf.ixririo.data.valuedomain.ValueDomainTextProvider;
import net.sf.ixririo.spring.Person;
import net.sf.ixririo.spring.annotation.Result;
import net.sf.ixririo.spring.web.EnableWebXmlForm;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

class TextResolutionTest {

	@Configuration
	@EnableWebMvc
	@EnableWebXmlForm
	static class App {
		/**
		 * Static so this post-processor can be created before the other beans; it wraps beans
		 * matched by advisors in the context, which the first test relies on for PersonService.
		 */
		@Bean
		static DefaultAdvisorAutoProxyCreator autoProxyCreator() {
			return new DefaultAdvisorAutoProxyCreator();
		}

		@Bean
		ValueDomainTextProvider genders() {
			// Unlike GenderTexts, there is no English fallback: a language other than en or zh
			// gives null.
			Map<String, Map<String, String>> texts = Map.of("M", Map.of("en", "Male", "zh", "男"), "F",
					Map.of("en", "Female", "zh", "女"));
			return new ValueDomainTextProvider() {
				public String getValueDomain() {
					return "gender";
				}

				public String getText(Locale locale, Object value) {
					Map<String, String> text = texts.get(value);
					return text == null ? null : text.get(locale.getLanguage());
				}
			};
		}

		@Bean
		PersonService personService() {
			return new PersonService();
		}

		@Bean
		PersonController personController() {
			return new PersonController();
		}
	}

	/**
	 * find, all, page and none are marked and cover a single form, a list, a ResultData page and
	 * null; plain is the unmarked control.
	 */
	static class PersonService {
		static Person male() {
			Person person = new Person("Ann", 31);
			person.setGender("M");
			return person;
		}

		@ResolveText
		public Person find() {
			return male();
		}

		@ResolveText
		public List<Person> all() {
			return List.of(male());
		}

		@ResolveText
		public ResultData<Person> page() {
			ResultData<Person> page = new ResultData<>();
			page.setData(List.of(male()));
			return page;
		}

		@ResolveText
		public Person none() {
			return null;
		}

		public Person plain() {
			return male();
		}
	}

	@Controller
	static class PersonController {
		@PostMapping("/persons")
		@Result
		public Person echo(Person person) {
			return person;
		}

		@GetMapping("/persons/ann")
		@Result
		public Person ann() {
			return PersonService.male();
		}

		/**
		 * Echoes the text of the submitted person as a string, "null" when nothing filled it.
		 */
		@PostMapping("/persons/text")
		@ResponseBody
		public String text(Person person) {
			return String.valueOf(person.getGenderText());
		}
	}

	/**
	 * Properties come as key, value pairs and go in first, ahead of other property sources; an odd
	 * count fails on the missing value.
	 */
	static AnnotationConfigWebApplicationContext context(String... properties) {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.setServletContext(new MockServletContext());
		Map<String, Object> settings = new HashMap<>();
		for (int i = 0; i < properties.length; i += 2)
			settings.put(properties[i], properties[i + 1]);
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
		context.register(App.class);
		context.refresh();
		return context;
	}

	/**
	 * Posts {"body":[{"name":"Ann","gender":...}]}; the gender is spliced in unescaped, so it must
	 * not contain quotes.
	 */
	static String submit(MockMvc mvc, String path, String gender) throws Exception {
		return mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON)
				.content("{\"body\":[{\"name\":\"Ann\",\"gender\":\"" + gender + "\"}]}")).andReturn().getResponse()
				.getContentAsString();
	}

	static JSONObject answer(MockMvc mvc, String gender) throws Exception {
		return new JSONObject(submit(mvc, "/persons", gender));
	}

	@Test
	void markedMethodsReturnTheirResultsWithTextFieldsFilled() {
		PersonService service = context().getBean(PersonService.class);
		// CHINA's language is zh, so the provider answers 男; the locale is thread-bound and reset
		// afterwards so later tests see the default.
		LocaleContextHolder.setLocale(Locale.CHINA);
		try {
			assertEquals("男", service.find().getGenderText());
			assertEquals("男", service.all().get(0).getGenderText());
			assertEquals("男", service.page().getData().get(0).getGenderText());
			assertNull(service.none());
			assertNull(service.plain().getGenderText());
		} finally {
			LocaleContextHolder.resetLocaleContext();
		}
	}

	@Test
	void resultsGetTheirTextsAndUnknownSubmittedValuesFail() throws Exception {
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(context()).build();
		// With no locale set, MockMvc requests default to English, giving Male; the unknown X is
		// reported in the head as c.form.data, with the row index [0] in the message.
		assertEquals("Male", answer(mvc, "M").getJSONArray("body").getJSONObject(0).getString("genderText"));
		JSONObject unknown = answer(mvc, "X").getJSONObject("head");
		assertEquals("c.form.data", unknown.getString("faultcode"));
		assertEquals("[0] Unknown value 'X' of field gender",
				unknown.getJSONArray("invalidforms").getJSONObject(0).getString("faultstring"));
		// Submitted data is not resolved by default, so the controller sees a null text.
		assertEquals("null", submit(mvc, "/persons/text", "M"));
	}

	@Test
	void settingsSwitchEachStepOnOrOff() throws Exception {
		// Each setting flips its default: results stop resolving, submitted data starts resolving,
		// and value-domain validation stops.
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(context("xmlform.resultdata.text-resolution-enabled", "false",
				"xmlform.sourcedata.text-resolution-enabled", "true", "xmlform.sourcedata.value-domain-validation-enabled",
				"false")).build();
		String ann = mvc.perform(get("/persons/ann")).andReturn().getResponse().getContentAsString();
		// The genderText key is absent altogether, not merely empty.
		assertFalse(new JSONObject(ann).getJSONArray("body").getJSONObject(0).has("genderText"), ann);
		assertEquals("Male", submit(mvc, "/persons/text", "M"));
		// With validation off, the unknown code X passes and the head reports ok.
		assertEquals("ok", answer(mvc, "X").getJSONObject("head").getString("faultcode"));
	}
}
