/*
 * Holds the typed variables of one execution, keyed by name. Each entry stores a declared class, a
 * current value and an optional expression. Values are type-checked both when a variable is
 * registered and when it is set, and reads or writes of unregistered names fail. The execution
 * context is registered as the variable "bpelExecutionContext".
 */
package kr.co.dormerex.nanoflow.core.data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;

import org.apache.commons.lang.StringUtils;

public class VariableData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Entries are replaced, never merged, when a name is registered again.
	 */
	private Map<String, VData> variables = new ConcurrentHashMap<String, VData>();
	private BpelExecutionContext context;
	
	public VariableData(BpelExecutionContext context) {
		this.context = context;
		registerInReadingVariableNode("bpelExecutionContext", BpelExecutionContext.class, context, null);	// the context itself is available as a variable
	}

	/**
	 * Returns the backing map itself, so changes made through it skip the name and type checks.
	 */
	public Map<String, VData> getVariables() {
		return variables;
	}

	public void registerInReadingVariableNode(String vname, Class<? extends Object> clazz) {
		registerInReadingVariableNode(vname, clazz, null, null);
	}

	public void registerInReadingVariableNode(String vname, Class<? extends Object> clazz, Object bpelNodeValue, String expression) {
		VData vdata = new VData();
		vdata.vname = vname;
		vdata.clazz = clazz;

		// Checked before anything is stored, so a failing value leaves any earlier entry under
		// this name in place.
		checkVariableType(vname, clazz, bpelNodeValue);

		vdata.object = bpelNodeValue;
		vdata.expression = expression;

		variables.put(vname, vdata);
	}

	private VData getVData(String vname) {
		return variables.get(vname);
	}

	public void setRuntimeValue(String vname, Object object) {
		setValue(vname, object);
	}

	public void setValue(String vname, Object object) {
		// The name must already be registered; setting never creates a variable.
		validVName(vname);
		checkVariableType(vname, getClazz(vname), object);
		getVData(vname).object = object;
	}

	private void checkVariableType(String vname, Class<? extends Object> declaredType, Object object) {
		// Null is accepted for every declared type, including primitives. A primitive type accepts
		// only its exact wrapper: for a declared long, Integer 5 throws INVALID_VARIABLETYPE. A
		// reference type accepts its own class or any subtype.
		if (object != null) {
			if (declaredType.isPrimitive()) {
				if (declaredType.equals(int.class) && object.getClass().equals(Integer.class)) {
					return;
				} else if (declaredType.equals(long.class) && object.getClass().equals(Long.class)) {
					return;
				} else if (declaredType.equals(float.class) && object.getClass().equals(Float.class)) {
					return;
				} else if (declaredType.equals(double.class) && object.getClass().equals(Double.class)) {
					return;
				} else if (declaredType.equals(short.class) && object.getClass().equals(Short.class)) {
					return;
				} else if (declaredType.equals(boolean.class) && object.getClass().equals(Boolean.class)) {
					return;
				} else if (declaredType.equals(byte.class) && object.getClass().equals(Byte.class)) {
					return;
				} else if (declaredType.equals(char.class) && object.getClass().equals(Character.class)) {
					return;
				}
				throw new BpelException(ErrorMessages.format(ErrorKey.INVALID_VARIABLETYPE, new Object[] { object.getClass(), vname, declaredType }));
			} else if (!declaredType.equals(object.getClass())) {
				if (!declaredType.isAssignableFrom(object.getClass())) {
					throw new BpelException(ErrorMessages.format(ErrorKey.INVALID_VARIABLETYPE, new Object[] { object.getClass(), vname, declaredType }));
				}
			}
		}
	}

	public Class<? extends Object> getClazz(String vname) {
		validVName(vname);
		return getVData(vname).clazz;
	}

	public Object getValue(String vname) {
		validVName(vname);
		return getVData(vname).object;
	}

	private void validVName(String vname) {
		if (StringUtils.isEmpty(vname)) {
			// An empty or null name fails before the map is consulted.
			throw new BpelException(ErrorMessages.format(ErrorKey.EMPTY_VARIABLENAME, null));
		} else if (!variables.containsKey(vname)) {
			// The message includes the name of the running process, taken from the context.
			throw new BpelException(ErrorMessages.format(ErrorKey.VARIABLE_NEED_SET, new Object[] {vname, context.getBpelProcess().getName()}));
		}
	}

	public void setValues(List<InputData> vnames, Object[] values) {

		// Names and values are paired by position, so both must have the same length.
		if (!(vnames.size() == values.length)) {
			throw new BpelException(ErrorMessages.format(ErrorKey.INVALID_ARGUMENT, new Object[] { vnames, new Integer(values.length) }));
		}
		int i = 0;
		Iterator<InputData> iter = vnames.iterator();
		// Values are set one at a time, so a type failure midway leaves the earlier variables
		// already changed.
		while (iter.hasNext()) {
			setValue(iter.next().getInput(), values[i]);
			i++;
		}
	}

	/**
	 * Being a non-static inner class, each entry keeps a reference to its enclosing VariableData.
	 */
	public class VData implements Serializable {
		private static final long serialVersionUID = 1L;

		private Class<? extends Object> clazz;
		private Object object;
		private String vname, expression;

		public Class<? extends Object> getClazz() {
			return clazz;
		}

		public Object getObject() {
			return object;
		}

		public String getVname() {
			return vname;
		}

		public String getExpression() {
			return expression;
		}
	}
}
