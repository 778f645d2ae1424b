/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormUtils {
	public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

	private static final Pattern LOCALE_TEXT = Pattern.compile("([a-zA-Z]{2,3}(?:[_-][a-zA-Z]{2})?):(.*)", Pattern.DOTALL);

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * "zh_CN" or "zh-CN" give zh_CN; null or "" give null.
	 */
	public static Locale parseLocale(String str) {
		return isEmpty(str) ? null : Locale.forLanguageTag(str.replace('_', '-'));
	}

	/**
	 * Entries "en:Users" give the text of their locale; an entry without a locale prefix is the
	 * default locale's text. A null array gives null.
	 */
	public static I18NTexts parseI18NTexts(String[] entries) {
		if (entries == null)
			return null;
		I18NTexts texts = new I18NTexts();
		for (String entry : entries) {
			Matcher m = LOCALE_TEXT.matcher(entry);
			texts.put(m.matches() ? new I18NText(parseLocale(m.group(1)), m.group(2)) : new I18NText(DEFAULT_LOCALE, entry));
		}
		return texts;
	}
}
