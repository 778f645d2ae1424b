/*
 * Spring configuration that registers the text-field resolution beans. One
 * TextFieldResolutionProcessor, fed with any ValueDomainTextProvider beans, is shared by the
 * source-data and result-data post-processors, which take their switches from properties. It also
 * registers the ResolveTextAdvisor and a TextFieldResolver. That resolver puts off building its
 * TextFieldResolverImpl from the XMLFormPort and processor beans until its first resolveText call.
 */
package net.sf.ixririo.spring.impl;

import java.util.Collections;
import java.util.List;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.XMLFormPort;
import net.sf.ixririo.data.TextFieldResolver;
import net.sf.ixririo.data.impl.ResultDataTextFieldPostProcessor;
import net.sf.ixririo.data.impl.SourceDataTextFieldPostProcessor;
import net.sf.ixririo.data.impl.TextFieldResolutionProcessor;
import net.sf.ixririo.data.impl.TextFieldResolverImpl;
import net.sf.ixririo.data.valuedomain.ValueDomainTextProvider;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TextFieldResolutionConfiguration {
	
	/**
	 * Value-domain validation is on when the property is unset.
	 */
	@Value("${xmlform.sourcedata.value-domain-validation-enabled:true}")
	private boolean sourcedataValueDomainValidationEnabled;

	/**
	 * Source-data text resolution stays off unless the property enables it, unlike the result-data
	 * switch below.
	 */
	@Value("${xmlform.sourcedata.text-resolution-enabled:false}")
	private boolean sourcedataTextResolutionEnabled;

	@Value("${xmlform.resultdata.text-resolution-enabled:true}")
	private boolean resultdataTextResolutionEnabled;

	/**
	 * Not required: with no provider beans the empty list stays, and the processor gets no
	 * providers.
	 */
	@Autowired(required=false)
	private List<ValueDomainTextProvider> valueDomainTextProviders = Collections.emptyList();
	
	@Bean
	public TextFieldResolutionProcessor xmlformTextFieldResolutionProcessor(){
		TextFieldResolutionProcessor impl = new TextFieldResolutionProcessor();
		impl.setValueDomainTextProviders(valueDomainTextProviders);
		return impl;
	}

	@Bean
	public SourceDataTextFieldPostProcessor xmlformSourceDataTextFieldPostProcessor(TextFieldResolutionProcessor textFieldResolutionProcessor){
		SourceDataTextFieldPostProcessor processor = new SourceDataTextFieldPostProcessor(textFieldResolutionProcessor);
		processor.setTextResolutionEnabled(sourcedataTextResolutionEnabled);
		processor.setValueDomainValidationEnabled(sourcedataValueDomainValidationEnabled);
		return processor;
	}

	@Bean
	public ResultDataTextFieldPostProcessor xmlformResultDataTextFieldPostProcessor(TextFieldResolutionProcessor textFieldResolutionProcessor){
		ResultDataTextFieldPostProcessor processor = new ResultDataTextFieldPostProcessor(textFieldResolutionProcessor);
		processor.setTextResolutionEnabled(resultdataTextResolutionEnabled);
		return processor;
	}

	@Bean
	public ResolveTextAdvisor xmlformResolveTextAdvisor(){
		return new ResolveTextAdvisor();
	}
	
	@Bean
	public TextFieldResolver xmlformTextFieldResolver(){
		return new InnerTextFieldResolver();
	}

	@SuppressWarnings("rawtypes")
	static class InnerTextFieldResolver implements TextFieldResolver,BeanFactoryAware {
		private BeanFactory beanFactory;
		private TextFieldResolverImpl impl;
		
		@Override
		public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
			this.beanFactory = beanFactory;
		}
		
		@Override
		public void resolveText(LocaleContext localeContext, Object value) {
			// Double-checked creation; the lock stops two concurrent first calls from each
			// building an impl.
			if(impl==null){
				synchronized (this) {
					if(impl==null){
						impl = new TextFieldResolverImpl(beanFactory.getBean(XMLFormPort.class), beanFactory.getBean(TextFieldResolutionProcessor.class));
					}
				}
			}
			impl.resolveText(localeContext, value);
		}
	}
	
}
