/*
 * Builds an XMLFormPastport whose getLocale asks Spring's LocaleContextHolder anew on every call,
 * so the locale follows the calling thread's current context, not the one at creation.
 */
package net.sf.ixririo.spring.impl;

import java.util.Locale;

import net.sf.ixririo.XMLFormPastport;
import net.sf.ixririo.spring.config.PastportCreator;

import org.springframework.context.i18n.LocaleContextHolder;

public class DefaultContextPastportCreator implements PastportCreator {
    /**
     * create pastport
     */
    @Override
    public XMLFormPastport createPastport() {
        // get locale from spring context
        return new XMLFormPastport() {
            private static final long serialVersionUID = 456098407122891787L;

            @Override
            public Locale getLocale() {
                Locale locale = LocaleContextHolder.getLocale();
                // Falls back to English when the holder yields null.
                return locale != null ? locale : Locale.ENGLISH;
            }
        };
    }
}
