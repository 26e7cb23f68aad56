/*
 * Registers three XPath functions on java.util.Map values: size, lookup and put. Each one resolves
 * its first argument to a variable's value when it names one, checks that the value is a Map, and
 * then works on that object, so put changes the variable's map in place. A null value passes the
 * check and fails on use. Every failure is wrapped in a FunctionCallException.
 */
package kr.co.dormerex.nanoflow.expression.extended;

import java.util.List;
import java.util.Map;

import kr.co.dormerex.nanoflow.expression.ExtendedFunction;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.XPathFunctionContext;

/**
 * java.util.Map 변수를 다루는 확장 XPath 함수
 */
public class MapFunction extends ExtendedFunction {
	// function naming	
	private final String FUNCTION_GET_MAPSIZE = "getMapSize";
	private final String FUNCTION_GET_MAPVALUE = "getMapValue";
	private final String FUNCTION_PUT_MAPVALUE = "putMapValue";
		
	@Override
	public void registerFunctions( XPathFunctionContext functionContext ) {
		functionContext.registerFunction(null, FUNCTION_GET_MAPSIZE, new GetMapSizeFunction());
		functionContext.registerFunction(null, FUNCTION_GET_MAPVALUE, new GetMapValueFunction());
		functionContext.registerFunction(null, FUNCTION_PUT_MAPVALUE, new PutMapValueFunction());
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Function definition which will registered in XPathFunctionContext
	//
	//////////////////////////////////////////////////////////////////////////

	// funciton signature: ext:getMapSize($map)
	private class GetMapSizeFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), Map.class.getSimpleName());
				checkTypeOfValue(first, Map.class);
				
				// The size is returned as a boxed Integer.
				return ((Map) first).size();
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:getMapValue($map, key)
	private class GetMapValueFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), Map.class.getSimpleName());
				checkTypeOfValue(first, Map.class);
			
				// Returns null both for a missing key and for a null value. Keys are matched with
				// equals, so an XPath number, which arrives as a Double, does not find an Integer
				// key.
				return ((Map) first).get(args.get(1));
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:putMapValue($map, key, value)
	private class PutMapValueFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), Map.class.getSimpleName());
				// After this check, put stores args.get(2) under args.get(1), replacing any
				// earlier value for that key.
				checkTypeOfValue(first, Map.class);

				((Map) first).put(args.get(1), args.get(2));
				
				return Boolean.TRUE;
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
}
