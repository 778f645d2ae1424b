package net.sf.ixririo.spring.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.XMLFormException;
import net.sf.ixririo.XMLFormPort;
import net.sf.ixririo.config.annotation.FormFactory;
import net.sf.ixririo.data.DataFormat;
import net.sf.ixririo.data.DataSource;
import net.sf.ixririo.data.mock.JSONDataMocker;
import net.sf.ixririo.form.XMLForm;

/**
 * Form port of the program: forms are made from classes on first use and kept by name, so a form
 * can then also be asked for by its name.
 */
public class DynamicFormPort implements XMLFormPort {
    private final Map<String, XMLForm> forms = new ConcurrentHashMap<>();

    @Override
    public XMLForm getForm(LocaleContext ctx, String formName) {
        XMLForm form = forms.get(formName);
        if (form == null)
            throw new XMLFormException("s.form", "Unknown form " + formName);
        return form;
    }

    @Override
    public XMLForm getForm(LocaleContext ctx, Class<?> formClass) {
        return forms.computeIfAbsent(FormFactory.parseFormName(formClass), name -> FormFactory.createForm(formClass));
    }

    @Override
    public <T> T parseData(LocaleContext ctx, DataSource<T> source) {
        return source.parse(ctx);
    }

    @Override
    public <T> T formatData(LocaleContext ctx, DataFormat<T> format) {
        return format.format(ctx);
    }

    @Override
    public String mockData(LocaleContext ctx, JSONDataMocker mocker) {
        return mocker.mock(ctx);
    }
}
