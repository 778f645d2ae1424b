package example;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sf.ixririo.spring.web.EnableWebXmlForm;
import net.sf.ixririo.spring.web.apidoc.ApiDocConfigurer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The application that hosts the library: @EnableWebXmlForm is all it needs.
 */
@SpringBootApplication
@EnableWebXmlForm
public class ExampleApplication {
	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * API documentation under /apidoc, in English and Chinese.
	 */
	@Bean
	public ApiDocConfigurer apiDocConfigurer() {
		return new ApiDocConfigurer() {
			@Override
			public String getBasePath() {
				return "/apidoc";
			}

			@Override
			public Set<Locale> getApiLocales() {
				return new LinkedHashSet<>(List.of(Locale.ENGLISH, Locale.CHINESE));
			}

			@Override
			public String getApiTitle(Locale locale) {
				return Locale.CHINESE.getLanguage().equals(locale.getLanguage()) ? "示例接口" : "Example API";
			}
		};
	}
}
