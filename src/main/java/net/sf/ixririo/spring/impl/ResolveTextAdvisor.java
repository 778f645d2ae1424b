/*
 * Spring AOP advisor that hands the non-null return value of any method annotated with ResolveText
 * to a TextFieldResolver, together with the current locale context. The pointcut checks only the
 * method annotation, and the interceptor delegates to resolveText. Both resolvers are looked up in
 * the bean factory on first use, so setBeanFactory must have run before any advised call.
 */
package net.sf.ixririo.spring.impl;

import java.io.Serializable;
import java.lang.reflect.Method;

import net.sf.ixririo.action.annotation.ResolveText;
import net.sf.ixririo.data.TextFieldResolver;
import net.sf.ixririo.resolver.LocaleContextResolver;
import net.sf.ixririo.spring.web.impl.LocaleHolderLocaleContextResolverImpl;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class ResolveTextAdvisor extends AbstractPointcutAdvisor implements BeanFactoryAware{

	private static final long serialVersionUID = -2028138197194015206L;
	private final Pointcut pointcut = new TextPointcut();
	private MethodInterceptor interceptor = new TextMethodInterceptor();
	private BeanFactory beanFactory;
	/**
	 * Null until the first advised call with a non-null result; this field is the flag for the
	 * double-checked lazy setup below.
	 */
	private volatile TextFieldResolver textFieldResolver;
	private LocaleContextResolver localeContextResolver;
	
	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	@Override
	public Pointcut getPointcut() {
		return pointcut;
	}

	@Override
	public Advice getAdvice() {
		return interceptor;
	}

	@Override
	public boolean isPerInstance() {
		// One shared advice instance serves every advised bean.
		return false;
	}

	/**
	 * The target runs first, and the same object it returned is passed to the resolver and then
	 * returned, so any resolution must act on that object itself.
	 */
	private Object resolveText(MethodInvocation invocation) throws Throwable{
		Object result = invocation.proceed();
		if(result==null){ 
			return result;
		}
		if(textFieldResolver==null){
			synchronized (this) {
				if(textFieldResolver==null){
					// An available LocaleContextResolver bean is used; without one, a
					// LocaleHolderLocaleContextResolverImpl is created.
					LocaleContextResolver res = beanFactory.getBeanProvider(LocaleContextResolver.class).getIfAvailable();
					if(res!=null){
						localeContextResolver = res;
					}else{
						localeContextResolver = new LocaleHolderLocaleContextResolverImpl();
					}
					// Set last, so that a thread that sees it set also sees localeContextResolver.
					textFieldResolver = beanFactory.getBean(TextFieldResolver.class);
				}
			}
		}
		textFieldResolver.resolveText(localeContextResolver.resolveLocaleContext(),result);
		return result;
	}
	
	private class TextPointcut extends StaticMethodMatcherPointcut implements Serializable {
		private static final long serialVersionUID = 885503783875371370L;
		@Override
		public boolean matches(Method method, @SuppressWarnings("rawtypes") Class targetClass) {
			// Only annotations on the method itself are read; targetClass plays no part.
			return method.getAnnotation(ResolveText.class)!=null;
		}
	}

	private class TextMethodInterceptor implements MethodInterceptor {
		public Object invoke(MethodInvocation invocation) throws Throwable {
			return resolveText(invocation);
		}
	}
}
