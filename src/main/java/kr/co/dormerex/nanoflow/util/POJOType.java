package kr.co.dormerex.nanoflow.util;

import java.math.BigDecimal;

import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;

import org.apache.commons.lang.ClassUtils;
import org.w3c.dom.Node;

/**
 * .bpel 파일에 적힌 타입 이름과 값을 Java 의 클래스와 값으로 바꾼다.
 */
public class POJOType {

	private POJOType() {
	}

	/**
	 * @param typeName a primitive name (int, long, ...), a fully qualified class name, or either followed by []
	 * @param node the node that holds the name, for the error message; may be null
	 * @param attributeName the attribute that holds the name, for the error message; may be null
	 */
	public static Class<?> getType(String typeName, Node node, String attributeName) {
		try {
			return ClassUtils.getClass(typeName.trim());
		} catch (Exception ex) {
			throw new BpelException(ErrorMessages.format(ErrorKey.READ_NODE_ERROR, attributeName, node, ex), ex, node);
		}
	}

	public static boolean isPrimitiveOrString(Class<?> clazz) {
		return clazz.isPrimitive() || clazz.equals(String.class) || ClassUtils.wrapperToPrimitive(clazz) != null;
	}

	/**
	 * @param value the text of a .bpel file: a variable's initial value, a constant input
	 */
	public static Object getValue(Class<?> clazz, String value) {
		return getPrimitiveValueAs(value, clazz);
	}

	/**
	 * Converts a value to a primitive, wrapper or String class (XPath numbers arrive as Double, texts as String);
	 * a value for any other class, or one that can't be converted, comes back as it is.
	 */
	public static Object getPrimitiveValueAs(Object value, Class<?> clazz) {
		if (value == null || !isPrimitiveOrString(clazz)) {
			return value;
		}
		Class<?> wrapper = ClassUtils.primitiveToWrapper(clazz);
		if (wrapper.isInstance(value)) {
			return value;
		}
		if (wrapper.equals(String.class)) {
			return value.toString();
		}
		if (wrapper.equals(Boolean.class)) {
			return (value instanceof String) ? Boolean.valueOf(((String) value).trim()) : value;
		}
		if (wrapper.equals(Character.class)) {
			return (value instanceof String && ((String) value).length() > 0) ? Character.valueOf(((String) value).charAt(0)) : value;
		}
		Number number = null;
		if (value instanceof Number) {
			number = (Number) value;
		} else if (value instanceof String) {
			number = new BigDecimal(((String) value).trim());
		} else {
			return value;
		}
		if (wrapper.equals(Integer.class)) {
			return Integer.valueOf(number.intValue());
		} else if (wrapper.equals(Long.class)) {
			return Long.valueOf(number.longValue());
		} else if (wrapper.equals(Double.class)) {
			return Double.valueOf(number.doubleValue());
		} else if (wrapper.equals(Float.class)) {
			return Float.valueOf(number.floatValue());
		} else if (wrapper.equals(Short.class)) {
			return Short.valueOf(number.shortValue());
		}
		return Byte.valueOf(number.byteValue());
	}
}
