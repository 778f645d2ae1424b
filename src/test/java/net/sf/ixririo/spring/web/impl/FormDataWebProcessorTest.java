package net.sf.ixririo.spring.web.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.List;

import net.sf.ixririo.spring.Person;
import net.sf.ixririo.spring.annotation.Result;
import net.sf.ixririo.spring.annotation.Source;
import net.sf.ixririo.spring.web.EnableWebXmlForm;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@SpringJUnitWebConfig(FormDataWebProcessorTest.App.class)
class FormDataWebProcessorTest {

	@Configuration
	@EnableWebMvc
	@EnableWebXmlForm
	static class App {
		@Bean
		PersonController personController() {
			return new PersonController();
		}
	}

	@Controller
	static class PersonController {
		@PostMapping("/persons")
		@Result
		public Person create(Person person) {
			person.setId(7L);
			return person;
		}

		@PostMapping("/persons/batch")
		@Result(Person.class)
		public List<Person> createAll(@Source List<Person> persons) {
			return persons;
		}
	}

	private MockMvc mvc;

	@BeforeEach
	void setUp(WebApplicationContext context) {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	private JSONObject call(RequestBuilder request) throws Exception {
		return new JSONObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
	}

	private static RequestBuilder postJson(String path, String body) {
		return post(path).contentType(MediaType.APPLICATION_JSON).content(body);
	}

	@Test
	void postedItemComesBackAsResultEnvelope() throws Exception {
		JSONObject answer = call(postJson("/persons", "{\"version\":\"2.0\",\"head\":{},\"body\":[{\"name\":\"Ann\",\"age\":31}]}"));

		assertEquals("ok", answer.getJSONObject("head").getString("faultcode"));
		assertEquals(1, answer.getJSONObject("head").getInt("totalresults"));
		JSONObject item = answer.getJSONArray("body").getJSONObject(0);
		assertEquals("Ann", item.getString("name"));
		assertEquals(31, item.getInt("age"));
		assertEquals(7, item.getInt("id"));
		assertEquals("2.0", answer.getString("version"));
	}
}
