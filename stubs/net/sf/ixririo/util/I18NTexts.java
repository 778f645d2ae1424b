/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Texts by locale.
 */
public class I18NTexts {
	private final Map<Locale, String> texts = new LinkedHashMap<>();

	public void put(I18NText text) {
		texts.put(text.getLocale(), text.getText());
	}

	public void putAll(I18NTexts other) {
		texts.putAll(other.texts);
	}

	public Set<Locale> getLocales() {
		return texts.keySet();
	}

	/**
	 * The text of the exact locale, else of its language, else of the default locale, else any
	 * text; null only when there is none.
	 */
	public String getText(Locale locale) {
		String text = find(locale);
		if (text == null)
			text = find(FormUtils.DEFAULT_LOCALE);
		if (text == null && !texts.isEmpty())
			text = texts.values().iterator().next();
		return text;
	}

	private String find(Locale locale) {
		if (locale == null)
			return null;
		if (texts.containsKey(locale))
			return texts.get(locale);
		for (Map.Entry<Locale, String> en : texts.entrySet()) {
			if (en.getKey().getLanguage().equals(locale.getLanguage()))
				return en.getValue();
		}
		return null;
	}
}
