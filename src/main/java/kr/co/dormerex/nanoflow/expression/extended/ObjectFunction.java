/*
 * Registers four XPath functions that create Java objects and read or write their fields by
 * reflection. newInstance builds an object from a class name. createVariable builds an object from
 * the declared class of a named variable in the BPEL execution context and stores it there as the
 * variable's value. getField and setField follow a dot-separated field path from the resolved
 * first argument down to the target field.
 */
package kr.co.dormerex.nanoflow.expression.extended;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;

import kr.co.dormerex.nanoflow.expression.ExtendedFunction;
import kr.co.dormerex.nanoflow.util.POJOType;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.XPathFunctionContext;
import org.springframework.util.StringUtils;

public class ObjectFunction extends ExtendedFunction {
	// function naming	
	private final String FUNCTION_NEWINSTANCE = "newInstance";
	private final String FUNCTION_CREATE_VARIABLE = "createVariable";
	private final String FUNCTION_GET_FIELD = "getField";
	private final String FUNCTION_SET_FIELD = "setField";
		
	@Override
	public void registerFunctions( XPathFunctionContext functionContext ) {
		functionContext.registerFunction(null, FUNCTION_NEWINSTANCE, new NewInstanceFunction());
		functionContext.registerFunction(null, FUNCTION_CREATE_VARIABLE, new CreateVariableFunction());
		functionContext.registerFunction(null, FUNCTION_GET_FIELD, new GetFieldFunction());
		functionContext.registerFunction(null, FUNCTION_SET_FIELD, new SetFieldFunction());
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Function definition which will registered in XPathFunctionContext
	//
	//////////////////////////////////////////////////////////////////////////

	// funciton signature: ext:newInstance(className[, length])
	private class NewInstanceFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				String className = (String)args.get(0);

				// The class name is resolved by POJOType.getType with both remaining arguments
				// null.
				Class type = POJOType.getType(className,null, null);
				
				Object result = null;
				
				// An array class needs a length, so the optional second argument gives it. For
				// example, passing 3 creates a three-element array of the component type, and
				// leaving the argument out gives an empty array.
				if (type.isArray()) {
					int size = 0;
					if(args.size() == 2)
						size = getIntValue(args.get(1));
					result = java.lang.reflect.Array.newInstance(type.getComponentType(), size);
				} else {
					// Class.newInstance needs a no-argument constructor that this code can call.
					result = type.newInstance();
				}
				
				return result;
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	/**
	 * Signature ext:createVariable(variableName[, length]); it builds the object the same way as
	 * newInstance but takes the class from the variable's declaration.
	 */
	private class CreateVariableFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				String variableName = (String)args.get(0);
				Class type = getBpelExecutionContext().getVariableData().getClazz(variableName);
				
				Object result = null;
				
				if (type.isArray()) {
					int size = 0;
					if(args.size() == 2)
						size = getIntValue(args.get(1));
					
					result = java.lang.reflect.Array.newInstance(type.getComponentType(), size);
				} else {
					result = type.newInstance();
				}
				
				// The new object is written back as the variable's value and is also returned.
				getBpelExecutionContext().getVariableData().setValue(variableName, result);
				
				return result;
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:getField($object, fieldList)
	private class GetFieldFunction implements Function {
		@Override
		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), Object.class.getSimpleName());
				String second = (String)args.get(1);
				// Splits the path on dots, for example "a.b" becomes ["a", "b"].
				String[] fieldList = StringUtils.delimitedListToStringArray(second, ".");
				return getFieldValue(first, fieldList);
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:setField($object, fieldList, value)
	// fieldList may have "." char which means child field
	// value => (3rd param) may not be a string
	private class SetFieldFunction implements Function {
		@Override
		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), Object.class.getSimpleName());
				String second = (String)args.get(1);
				String[] fieldList = StringUtils.delimitedListToStringArray(second, ".");
				// The value is passed on unconverted; setField converts it to the target field's
				// type.
				Object value = args.get(2);
				
				setField(first, fieldList, value);
				
				return Boolean.TRUE;
			} catch( Exception e ) {
				// Unlike the other functions, this one puts e.toString() in the exception message.
				throw new FunctionCallException(e.toString(), e);
			}
		}
	}	
	
	//////////////////////////////////////////////////////////////////////////
	//
	// Internal functions 
	//
	//////////////////////////////////////////////////////////////////////////

	private Field getField(Object object, String fieldName) throws NoSuchFieldException {
		// getDeclaredField only finds fields declared on the object's runtime class, not inherited
		// ones, and throws NoSuchFieldException otherwise. setAccessible lets private fields be
		// read and written.
		Field field = object.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);

		return field;
	}

	private Object getFieldValue(Object object, String[] fieldList) throws NoSuchFieldException, IllegalAccessException {
		Field field = null;
		
		// Each step replaces object with the value of the named field, so ["a", "b"] yields
		// root.a.b. A null partway along causes a NullPointerException, and an empty list returns
		// the root unchanged.
		for( String fieldName : fieldList ) {
			field = getField(object, fieldName);
			object = field.get(object);
		}
		
		return object;
	}
	
	private void setField(Object object, String[] fieldList, Object value) throws NoSuchFieldException, IllegalAccessException {
		Object attrValue = object;
		Field field = null;
		
		// object trails attrValue by one step, so after the loop it holds the owner of the last
		// field. For ["a", "b"], object ends as root.a and field is b. The last value read is not
		// used. An empty list leaves field null, which fails below.
		for( String fieldName : fieldList ) {
			object = attrValue;
			field = getField(attrValue, fieldName);
			attrValue = field.get(attrValue);
		}
		
		// The incoming value is converted to the last field's declared type before it is assigned.
		value = POJOType.getPrimitiveValueAs(value, field.getType());
		
		field.set(object, value);
	}
}
