package example;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sf.ixririo.spring.web.EnableWebXmlForm;
import net.sf.ixririo.spring.web.apidoc.ApiDocConfigurer;
import net.sf.ixririo.spring.web.mapping.AccessChecker;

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
	 * Lets a request through when its mapping has no roles or the X-Roles header names one of
	 * them; answers 403 otherwise.
	 */
	@Bean
	public AccessChecker accessChecker() {
		return (ctx, request, response) -> {
			Set<String> roles = ctx.getMappingInfo().getRoles();
			String given = request.getHeader("X-Roles");
			if (roles.isEmpty() || given != null && Arrays.stream(given.split(",")).map(String::trim).anyMatch(roles::contains))
				return true;
			response.sendError(403, "No access to " + ctx.getMappingInfo().getName());
			return false;
		};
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
