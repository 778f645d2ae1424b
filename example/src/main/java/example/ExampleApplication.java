package example;

import net.sf.ixririo.spring.web.EnableWebXmlForm;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The application that hosts the library: @EnableWebXmlForm is all it needs.
 */
@SpringBootApplication
@EnableWebXmlForm
public class ExampleApplication {
	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
