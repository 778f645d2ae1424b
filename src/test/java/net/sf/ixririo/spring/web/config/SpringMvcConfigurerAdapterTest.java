/*
 * Checks that beans an application defines take over from the library's defaults: a
 * DynamicFormPort subclass suppresses the default port and is handed to the processor, and an
 * HttpServletLocaleContextResolver decides the LocaleContext a controller receives, whatever
 * Accept-Language says.
 */
package net.sf.ixririo.spring.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.Locale;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.resolver.HttpServletLocaleContextResolver;
import net.sf.ixririo.spring.support.DynamicFormPort;
import net.sf.ixririo.spring.web.EnableWebXmlForm;
import net.sf.ixririo.spring.web.impl.FormDataWebProcessor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * The application's own form port and locale resolver take over from the library's.
 */
@SpringJUnitWebConfig({ SpringMvcConfigurerAdapterTest.AppBeans.class, SpringMvcConfigurerAdapterTest.App.class })
class SpringMvcConfigurerAdapterTest {

	// A subclass still counts as a DynamicFormPort, which is the type the missing-bean condition
	// names.
	static class AppFormPort extends DynamicFormPort {
	}

	@Configuration
	static class AppBeans {
		@Bean
		AppFormPort appFormPort() {
			return new AppFormPort();
		}

		@Bean
		HttpServletLocaleContextResolver appLocaleResolver() {
			// Ignores the request and always answers Japan, so any other locale in the result
			// means this resolver was bypassed.
			return request -> () -> Locale.JAPAN;
		}
	}

	@Configuration
	@EnableWebMvc
	@EnableWebXmlForm
	static class App {
		@Bean
		LocaleController localeController() {
			return new LocaleController();
		}
	}

	@Controller
	static class LocaleController {
		/**
		 * Returns the locale of the injected LocaleContext as Locale.toString gives it, for
		 * example ja_JP.
		 */
		@GetMapping("/locale")
		@ResponseBody
		public String locale(LocaleContext ctx) {
			return ctx.getLocale().toString();
		}
	}

	@Autowired
	WebApplicationContext context;

	@Test
	void applicationBeansReplaceTheDefaults() throws Exception {
		// Only the application's port exists, so the conditional default was not created.
		assertEquals(1, context.getBeansOfType(DynamicFormPort.class).size());
		assertSame(context.getBean(AppFormPort.class), context.getBean(FormDataWebProcessor.class).getFormPort());
		// The header asks for zh-CN, yet ja_JP comes back from the application resolver.
		assertEquals("ja_JP", MockMvcBuilders.webAppContextSetup(context).build()
				.perform(get("/locale").header("Accept-Language", "zh-CN")).andReturn().getResponse().getContentAsString());
	}
}
