/*
 * Registers two XPath functions that test whether the first argument, after it is resolved by
 * getFirstArgValue and required to be a String, is empty. Both delegate to commons-lang
 * StringUtils.
 */
package kr.co.dormerex.nanoflow.expression.extended;

import java.util.List;

import kr.co.dormerex.nanoflow.expression.ExtendedFunction;

import org.apache.commons.lang.StringUtils;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.XPathFunctionContext;

public class StringFunction extends ExtendedFunction {
	// function naming	
	private final String FUNCTION_ISEMPTY = "isEmpty";
	private final String FUNCTION_ISNOTEMPTY = "isNotEmpty";
	
	@Override
	public void registerFunctions( XPathFunctionContext functionContext ) {
		functionContext.registerFunction(null, FUNCTION_ISEMPTY, new IsEmpty());
		functionContext.registerFunction(null, FUNCTION_ISNOTEMPTY, new IsNotEmpty());
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Function definition which will registered in XPathFunctionContext
	//
	//////////////////////////////////////////////////////////////////////////
	
	private class IsEmpty implements Function {
		@Override
		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), String.class.getSimpleName());
				checkTypeOfValue(first, String.class);

				String value = (String)first;
				
				// True for null or "". A whitespace-only string such as " " is not empty. The
				// result is returned as a Boolean.
				return StringUtils.isEmpty(value);
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	private class IsNotEmpty implements Function {
		@Override
		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), String.class.getSimpleName());
				checkTypeOfValue(first, String.class);
				
				String value = (String)first;

				// This is the exact negation of isEmpty: true for any string of length one or
				// more, including whitespace.
				return StringUtils.isNotEmpty(value);
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
}
