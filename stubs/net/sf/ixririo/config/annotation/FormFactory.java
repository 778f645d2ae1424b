/* Stand-in for the XMLForm core library, which this project cannot use: only what xmlform-spring calls. */
package net.sf.ixririo.config.annotation;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.sf.ixririo.XMLFormException;
import net.sf.ixririo.form.Field;
import net.sf.ixririo.form.Subform;
import net.sf.ixririo.form.XMLForm;
import net.sf.ixririo.type.DateTimeType;
import net.sf.ixririo.type.DateType;
import net.sf.ixririo.type.StringType;
import net.sf.ixririo.type.TimeType;
import net.sf.ixririo.type.YearMonthType;

/**
 * Makes forms from classes: one field per simple property (many values for arrays and
 * collections), one subform per property of a {@link Form} class or a list of one, and the free
 * form "xmlform.anyform" for a map.
 */
public class FormFactory {
	public static final String ANYFORM = "xmlform.anyform";

	/**
	 * "User" gives "user".
	 */
	public static String parseFormName(Class<?> cls) {
		return Introspector.decapitalize(cls.getSimpleName());
	}

	public static XMLForm createForm(Class<?> cls) {
		XMLForm xmlform = new XMLForm(formName(cls));
		addForm(xmlform, cls);
		return xmlform;
	}

	/**
	 * Adds the form of the class and those of its subforms; returns its name.
	 */
	private static String addForm(XMLForm xmlform, Class<?> cls) {
		boolean any = Map.class.isAssignableFrom(cls);
		String name = formName(cls);
		if (xmlform.getForms().containsKey(name))
			return name;
		net.sf.ixririo.form.Form form = new net.sf.ixririo.form.Form(name, any ? null : cls);
		xmlform.getForms().put(name, form);
		if (any)
			return name;
		for (PropertyDescriptor pd : properties(cls)) {
			if (pd.getReadMethod() == null || pd.getWriteMethod() == null)
				continue;
			Class<?> type = pd.getPropertyType();
			boolean many = type.isArray() || Collection.class.isAssignableFrom(type);
			Class<?> itemType = itemType(pd);
			if (itemType.getAnnotation(Form.class) != null || Map.class.isAssignableFrom(itemType)) {
				form.getSubforms().put(pd.getName(), new Subform(pd.getName(), null, addForm(xmlform, itemType), many));
			} else {
				Field field = new Field();
				field.setName(pd.getName());
				field.setType(typeName(itemType));
				field.setRequired("0");
				field.setMaxoccurs(many ? "n" : "1");
				form.getFields().put(field.getName(), field);
			}
		}
		return name;
	}

	private static String formName(Class<?> cls) {
		return Map.class.isAssignableFrom(cls) ? ANYFORM : parseFormName(cls);
	}

	/**
	 * The element type of an array or collection property, else the property type.
	 */
	public static Class<?> itemType(PropertyDescriptor pd) {
		Class<?> type = pd.getPropertyType();
		if (type.isArray())
			return type.getComponentType();
		if (Collection.class.isAssignableFrom(type)) {
			Type generic = pd.getReadMethod().getGenericReturnType();
			if (generic instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
				if (arg instanceof Class)
					return (Class<?>) arg;
			}
			return Object.class;
		}
		return type;
	}

	private static String typeName(Class<?> cls) {
		if (cls == LocalDate.class)
			return DateType.NAME;
		if (cls == LocalDateTime.class)
			return DateTimeType.NAME;
		if (cls == LocalTime.class)
			return TimeType.NAME;
		if (cls == YearMonth.class)
			return YearMonthType.NAME;
		if (cls == boolean.class || cls == Boolean.class)
			return "boolean";
		if (cls == double.class || cls == float.class || cls == Double.class || cls == Float.class || cls == BigDecimal.class)
			return "decimal";
		if (cls.isPrimitive() && cls != char.class || Number.class.isAssignableFrom(cls))
			return "integer";
		return StringType.NAME;
	}

	public static PropertyDescriptor[] properties(Class<?> cls) {
		try {
			return Introspector.getBeanInfo(cls, Object.class).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new XMLFormException("s.form", e.getMessage());
		}
	}

	public static PropertyDescriptor property(Class<?> cls, String name) {
		for (PropertyDescriptor pd : properties(cls)) {
			if (pd.getName().equals(name))
				return pd;
		}
		return null;
	}

	/**
	 * The value of a readable property, null for a missing one.
	 */
	public static Object getProperty(Object bean, String name) {
		PropertyDescriptor pd = property(bean.getClass(), name);
		try {
			return pd == null || pd.getReadMethod() == null ? null : pd.getReadMethod().invoke(bean);
		} catch (ReflectiveOperationException e) {
			throw new XMLFormException("s.form", e.toString());
		}
	}

	public static void setProperty(Object bean, PropertyDescriptor pd, Object value) {
		try {
			pd.getWriteMethod().invoke(bean, value);
		} catch (ReflectiveOperationException e) {
			throw new XMLFormException("s.form", e.toString());
		}
	}

	/**
	 * Converts a text to a simple type: numbers by their text constructor, dates and times by
	 * their ISO text, booleans from "true" or "false".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object convert(Class<?> type, String text) throws ReflectiveOperationException {
		Class<?> cls = type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
		if (cls == String.class || cls == Object.class)
			return text;
		if (cls.isEnum())
			return Enum.valueOf((Class) cls, text);
		if (cls == Character.class && text.length() == 1)
			return text.charAt(0);
		if (cls == Boolean.class && (text.equals("true") || text.equals("false")))
			return Boolean.valueOf(text);
		if (Number.class.isAssignableFrom(cls))
			return cls.getConstructor(String.class).newInstance(text.trim());
		if (Temporal.class.isAssignableFrom(cls) || cls == YearMonth.class)
			return cls.getMethod("parse", CharSequence.class).invoke(null, text);
		throw new IllegalArgumentException(text);
	}

	/**
	 * Converts one or many values for a property of an array or collection type.
	 */
	public static Object toPropertyValue(PropertyDescriptor pd, List<Object> values) {
		Class<?> type = pd.getPropertyType();
		if (type.isArray()) {
			Object array = Array.newInstance(type.getComponentType(), values.size());
			for (int i = 0; i < values.size(); i++)
				Array.set(array, i, values.get(i));
			return array;
		}
		if (Collection.class.isAssignableFrom(type))
			return type.isAssignableFrom(ArrayList.class) ? values : new LinkedHashSet<>(values);
		if (values.size() != 1)
			throw new XMLFormException("c.form.data", "Field " + pd.getName() + " takes one value");
		return values.get(0);
	}
}
