/*
 * Registers three XPath functions on the Jaxen function context that work on Java arrays through
 * reflection: one stores an element, one returns the length and one reads an element. Each one
 * passes its first argument through the inherited getFirstArgValue and checkTypeOfValue helpers
 * before it touches java.lang.reflect.Array. Each one catches any exception and rethrows it as a
 * FunctionCallException, so a bad index or a bad type surfaces as an expression error.
 */
package kr.co.dormerex.nanoflow.expression.extended;

import java.lang.reflect.Array;
import java.util.List;

import kr.co.dormerex.nanoflow.expression.ExtendedFunction;
import kr.co.dormerex.nanoflow.util.POJOType;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.XPathFunctionContext;

public class ArrayFunction extends ExtendedFunction {
	// function naming	
	private final String FUNCTION_SET_ARRAYVALUE = "setArrayValue";
	private final String FUNCTION_GET_ARRAYSIZE = "getArraySize";
	private final String FUNCTION_GET_ARRAYVALUE = "getArrayValue";
		
	@Override
	public void registerFunctions( XPathFunctionContext functionContext ) {
		// All three are registered with a null namespace URI under the names held in the fields
		// above.
		functionContext.registerFunction(null, FUNCTION_SET_ARRAYVALUE, new SetArrayValueFunction());
		functionContext.registerFunction(null, FUNCTION_GET_ARRAYSIZE, new GetArraySizeFunction());
		functionContext.registerFunction(null, FUNCTION_GET_ARRAYVALUE, new GetArrayValueFunction());
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Function definition which will registered in XPathFunctionContext
	//
	//////////////////////////////////////////////////////////////////////////

	// funciton signature: ext:setArrayValue($array, index, value)
	private class SetArrayValueFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), Array.class.getSimpleName());
				checkTypeOfValue(first, Array.class);

				// The value is the third argument, converted to the array's component type so that
				// Array.set can store it in a primitive array. For example, a value for an int[]
				// is converted for int before it is stored. Array.set throws if the index is out
				// of range or the converted value still does not fit the component type.
				Object second = POJOType.getPrimitiveValueAs(args.get(2), first.getClass().getComponentType());				
				java.lang.reflect.Array.set(first, getIntValue(args.get(1)), second);
				
				// Returns true once the element has been stored.
				return true;
			} catch( Exception e ) {
				// This also catches an IndexOutOfBoundsException from args.get when fewer than
				// three arguments are passed.
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:getArraySize($array)
	private class GetArraySizeFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), Array.class.getSimpleName());
				checkTypeOfValue(first, Array.class);
				
				// Array.getLength returns an int, which is autoboxed to Integer.
				return java.lang.reflect.Array.getLength(first);
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:getArrayValue($array, index)
	private class GetArrayValueFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), Array.class.getSimpleName());
				checkTypeOfValue(first, Array.class);
			
				// Array.get wraps primitive elements, so an int[] element comes back as an
				// Integer.
				return java.lang.reflect.Array.get(first, getIntValue(args.get(1)));
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
}
