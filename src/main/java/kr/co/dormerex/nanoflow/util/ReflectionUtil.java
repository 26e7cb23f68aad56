/*
 * Helpers for matching call arguments to reflected parameter types. getParameters packs trailing
 * arguments into an array for a final varargs parameter.
 */
package kr.co.dormerex.nanoflow.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtil {
	public static Class<? extends Object> getLastParameterType(Class<? extends Object>[] parameterTypes) {
		if (parameterTypes.length > 0) {
			return parameterTypes[parameterTypes.length - 1];
		}
		// Returns null for an empty parameter list.
		return null;
	}

	public static boolean isLastParameter(int index, Class<? extends Object>[] parameters) {
		if (index == (parameters.length - 1)) {
			return true;
		}

		return false;
	}

	public static String getParameterString(Class<? extends Object>[] parameters) {
		StringBuilder builder = new StringBuilder();

		for (Class<? extends Object> cls : parameters) {
			builder.append(cls.getName()).append(" ");
		}

		return builder.toString();
	}

	public static int getVarParamLength(int curIndex, Object[] parameters) {
		return parameters.length - curIndex;
	}

	// 가변인자 처리를 위함.
	public static Object[] getParameters(Class<? extends Object>[] declaredParamTypes,
			Class<? extends Object>[] paramTypes, Object[] parameters) throws ClassNotFoundException {

		List<Object> parameterList = new ArrayList<Object>(declaredParamTypes.length);

		for (int i = 0; i < declaredParamTypes.length; i++) {
			Class<? extends Object> declaredParamType = declaredParamTypes[i];

			// The last declared parameter is assumed to be an array type; with a non-array type,
			// getComponentType gives null.
			if (isLastParameter(i, declaredParamTypes)) {

				int varParamIndex = 0;
				// Example: declared (String, Object[]) with arguments [a, b, c] reaches here at i
				// = 1, makes an array of length 3 - 1 = 2, and copies b and c into it. The result
				// is [a, [b, c]].
				Object varParams = Array.newInstance(declaredParamType.getComponentType(),
						getVarParamLength(i, parameters));

				// 가변인자 처리
				for (; i < paramTypes.length; i++) {
					Array.set(varParams, varParamIndex++, parameters[i]);
				}

				parameterList.add(varParams);

			} else {
				parameterList.add(parameters[i]);
			}
		}

		return parameterList.toArray();
	}
}
