/*
 * Registers two Jaxen XPath functions with a null namespace URI: toNumber and convert. Each
 * resolves its first argument with getFirstArgValue, so a string that names a variable is replaced
 * by that variable's value. Any failure is wrapped in a FunctionCallException.
 */
package kr.co.dormerex.nanoflow.expression.extended;

import java.util.List;

import kr.co.dormerex.nanoflow.expression.ExtendedFunction;
import kr.co.dormerex.nanoflow.util.POJOType;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.XPathFunctionContext;
import org.jaxen.function.NumberFunction;

/**
 * 값의 타입을 바꾸는 확장 XPath 함수
 */
public class ConversionFunction extends ExtendedFunction {
	// function naming	
	private final String FUNCTION_TO_NUMBER = "toNumber";
	private final String FUNCTION_CONVERT = "convert";
		
	@Override
	public void registerFunctions( XPathFunctionContext functionContext ) {
		functionContext.registerFunction(null, FUNCTION_TO_NUMBER, new ToNumberFunction());
		functionContext.registerFunction(null, FUNCTION_CONVERT, new ConvertFunction());
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Function definition which will registered in XPathFunctionContext
	//
	//////////////////////////////////////////////////////////////////////////

	// funciton signature: ext:toNumber(value)
	private class ToNumberFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				// A Number becomes a Double, so Integer 7 gives 7.0. Anything else goes through
				// Jaxen's XPath number conversion, so "12" gives 12.0 and non-numeric text gives
				// NaN.
				Object first = getFirstArgValue(args.get(0), Number.class.getSimpleName());
				
				if (first instanceof Number) {
					return Double.valueOf(((Number) first).doubleValue());
				}
				
				return NumberFunction.evaluate(first, xpath.getNavigator());
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:convert(value, typeName)
	private class ConvertFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), Object.class.getSimpleName());
				// The second argument must be a String naming the type; anything else causes a
				// ClassCastException, which is wrapped below.
				Class<?> type = POJOType.getType((String)args.get(1), null, null);
				
				return POJOType.getPrimitiveValueAs(first, type);
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
}
