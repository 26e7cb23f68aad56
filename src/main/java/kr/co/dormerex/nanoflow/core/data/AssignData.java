/*
 * Copies a value into the target variable. The source is a named variable or, failing that, an
 * XPath query on the activity. Null, array, primitive and string sources are converted to the
 * target's declared class; other objects are cloned when Cloneable and otherwise shared. The
 * target name must be set before copy runs.
 */
package kr.co.dormerex.nanoflow.core.data;

import java.lang.reflect.InvocationTargetException;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.activity.Activity;
import kr.co.dormerex.nanoflow.util.POJOType;

public class AssignData {

	private String vfrom, vto, expression;

	public void setFromVName(String vname) {
		this.vfrom = vname;
	}

	public void setToVName(String vname) {
		this.vto = vname;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void copy(BpelExecutionContext bpelExecutionContext, Activity activity) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

		Object fromV = getFromObject(bpelExecutionContext, activity);
		if (fromV == null || fromV.getClass().isArray() || POJOType.isPrimitiveOrString(fromV.getClass())) {
			Class clazz = bpelExecutionContext.getVariableData().getClazz(vto);
			Object object = POJOType.getPrimitiveValueAs(fromV, clazz);
			bpelExecutionContext.getVariableData().setValue(vto, object);
			return;
		}

		// Cloneable sources are duplicated so the two variables don't share one mutable object,
		// while other objects keep the same reference.
		Object copy = (fromV instanceof Cloneable) ? deepCopy(fromV) : fromV;
		bpelExecutionContext.getVariableData().setValue(vto, copy);
	}

	private Object getFromObject(BpelExecutionContext bpelExecutionContext, Activity activity) {
		// A source variable name wins over an expression; with neither set the result is null,
		// which copy sends through the conversion branch.
		if (vfrom != null) {
			return bpelExecutionContext.getVariableData().getValue(vfrom);
		} else if (expression != null) {
			return activity.xpathQuery(expression);
		}
		return null;
	}

	private Object deepCopy(Object fromV) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// getMethod finds only a public clone, so a Cloneable class that keeps Object's protected
		// clone makes this throw NoSuchMethodException.
		return fromV.getClass().getMethod("clone").invoke(fromV);
	}
}
