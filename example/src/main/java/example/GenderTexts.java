/*
 * Supplies display texts for the "gender" value domain: codes M and F map to English and Chinese
 * texts, chosen by the locale's language.
 */
package example;

import java.util.Locale;
import java.util.Map;

import net.sf.ixririo.data.valuedomain.ValueDomainTextProvider;

import org.springframework.stereotype.Component;

/**
 * The texts of the gender codes, in English and Chinese.
 */
@Component
public class GenderTexts implements ValueDomainTextProvider {
	private static final Map<String, Map<String, String>> TEXTS = Map.of(
			"M", Map.of("en", "Male", "zh", "男"),
			"F", Map.of("en", "Female", "zh", "女"));

	@Override
	public String getValueDomain() {
		return "gender";
	}

	@Override
	public String getText(Locale locale, Object value) {
		Map<String, String> texts = TEXTS.get(value);
		// Unknown codes give null; a known code in another language, such as F under French, falls
		// back to its English text "Female".
		return texts == null ? null : texts.getOrDefault(locale.getLanguage(), texts.get("en"));
	}
}
