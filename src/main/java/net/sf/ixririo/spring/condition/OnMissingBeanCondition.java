/*
 * Spring condition that reads the value classes of ConditionalOnMissingBean and matches when the
 * annotation is absent or when at least one listed type has no bean in the factory.
 */
package net.sf.ixririo.spring.condition;

import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

class OnMissingBeanCondition implements Condition {
	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		Map<String,Object> attrs = metadata.getAnnotationAttributes(ConditionalOnMissingBean.class.getName());
		if(attrs==null){
			return true;
		}
		Class<?>[] types = (Class<?>[]) attrs.get("value");
		for(int i=0;i<types.length;i++){
			String[] names = context.getBeanFactory().getBeanNamesForType(types[i]);
			if(names.length==0){
				return true;
			}
		}
		// An empty value array reaches here and does not match.
		return false;
	}
}
