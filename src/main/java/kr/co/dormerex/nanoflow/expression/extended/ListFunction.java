/*
 * Registers four XPath functions on java.util.List values: size, read by index, replace by index,
 * and append. Each one resolves its first argument to a variable's value when it names one, checks
 * that the value is a List, and then works on that very list object, so set and add change the
 * variable's list in place. A null value passes the type check but then fails with a
 * NullPointerException. Every failure, including a bad index, is wrapped in a
 * FunctionCallException.
 */
package kr.co.dormerex.nanoflow.expression.extended;

import java.util.List;

import kr.co.dormerex.nanoflow.expression.ExtendedFunction;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.XPathFunctionContext;

/**
 * java.util.List 변수를 다루는 확장 XPath 함수
 */
public class ListFunction extends ExtendedFunction {
	// function naming	
	private final String FUNCTION_GET_LISTSIZE = "getListSize";
	private final String FUNCTION_GET_LISTVALUE = "getListValue";
	private final String FUNCTION_SET_LISTVALUE = "setListValue";
	private final String FUNCTION_ADD_LISTVALUE = "addListValue";
		
	@Override
	public void registerFunctions( XPathFunctionContext functionContext ) {
		functionContext.registerFunction(null, FUNCTION_GET_LISTSIZE, new GetListSizeFunction());
		functionContext.registerFunction(null, FUNCTION_GET_LISTVALUE, new GetListValueFunction());
		functionContext.registerFunction(null, FUNCTION_SET_LISTVALUE, new SetListValueFunction());
		functionContext.registerFunction(null, FUNCTION_ADD_LISTVALUE, new AddListValueFunction());
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Function definition which will registered in XPathFunctionContext
	//
	//////////////////////////////////////////////////////////////////////////

	// funciton signature: ext:getListSize($list)
	private class GetListSizeFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), List.class.getSimpleName());
				checkTypeOfValue(first, List.class);
				
				// The size is returned as a boxed Integer, not as an XPath Double.
				return ((List) first).size();
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:getListValue($list, index)
	private class GetListValueFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), List.class.getSimpleName());
				checkTypeOfValue(first, List.class);
			
				// An index outside 0..size-1 throws IndexOutOfBoundsException, which is wrapped
				// below.
				return ((List) first).get(getIntValue(args.get(1)));
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:setListValue($list, index, value)
	private class SetListValueFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), List.class.getSimpleName());
				// After this check, set replaces the element at the index with args.get(2),
				// exactly as Jaxen passed it, with no conversion.
				checkTypeOfValue(first, List.class);

				((List) first).set(getIntValue(args.get(1)), args.get(2));
				
				return Boolean.TRUE;
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:addListValue($list, value)
	private class AddListValueFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Object first = getFirstArgValue(args.get(0), List.class.getSimpleName());
				// After this check, add appends args.get(1) at the end. An unmodifiable list
				// throws UnsupportedOperationException, which is wrapped below.
				checkTypeOfValue(first, List.class);

				((List) first).add(args.get(1));
				
				return Boolean.TRUE;
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
}
