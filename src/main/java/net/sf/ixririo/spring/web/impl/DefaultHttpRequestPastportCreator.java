/*
 * Builds an XMLFormPastport whose locale is read once from Spring's LocaleContextHolder when
 * createPastport runs; the request argument is not consulted.
 */
package net.sf.ixririo.spring.web.impl;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import net.sf.ixririo.XMLFormPastport;
import net.sf.ixririo.spring.web.config.HttpRequestPastportCreator;

import org.springframework.context.i18n.LocaleContextHolder;

public class DefaultHttpRequestPastportCreator implements HttpRequestPastportCreator {
    @Override
    public XMLFormPastport createPastport(HttpServletRequest request) {
        // Captured now, so later getLocale calls keep returning this value even after the context
        // changes.
        final Locale locale = LocaleContextHolder.getLocale();
        return new XMLFormPastport() {
            private static final long serialVersionUID = 347086947256148405L;

            @Override
            public Locale getLocale() {
                return locale;
            }
        };
    }
}
