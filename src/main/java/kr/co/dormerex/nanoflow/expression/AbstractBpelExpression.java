/*
 * Base for expression evaluators that expose a Jaxen function context. The constructor registers
 * getVariable, setVariable and isNull in the empty namespace, then the functions of seven
 * ExtendedFunction groups. All of these act on a single execution context held in a plain field.
 * setBpelExecutionContext must run before any of these functions is called, because the inner
 * classes read that field directly. unsetBpelExecutionContext leaves the field in place, so an
 * instance keeps its last context.
 */
package kr.co.dormerex.nanoflow.expression;

import java.util.ArrayList;
import java.util.List;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.BpelExecutionContextAware;
import kr.co.dormerex.nanoflow.expression.extended.ArrayFunction;
import kr.co.dormerex.nanoflow.expression.extended.ConversionFunction;
import kr.co.dormerex.nanoflow.expression.extended.ListFunction;
import kr.co.dormerex.nanoflow.expression.extended.MapFunction;
import kr.co.dormerex.nanoflow.expression.extended.ObjectFunction;
import kr.co.dormerex.nanoflow.expression.extended.StringFunction;
import kr.co.dormerex.nanoflow.expression.extended.XmlFunction;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.FunctionContext;
import org.jaxen.XPathFunctionContext;

public abstract class AbstractBpelExpression implements BpelExecutionContextAware, BpelExpression {
	/**
	 * Null until setBpelExecutionContext is called; any inner function that reads it before then
	 * hits a NullPointerException.
	 */
	protected BpelExecutionContext bpelExecutionContext;
	
	protected FunctionContext functionContext = new XPathFunctionContext();
	
	protected List<ExtendedFunction> functionList = new ArrayList<ExtendedFunction>();

	public void setBpelExecutionContext(BpelExecutionContext bpelExecutionContext) {
		this.bpelExecutionContext = bpelExecutionContext;
		
		// Pushes the same context into every extended function, so all registered functions see
		// one set of variables.
		for ( ExtendedFunction exFunction : functionList ) {
			exFunction.setBpelExecutionContext(this.bpelExecutionContext); 
		}
	}
	
	public void unsetBpelExecutionContext() {
		//do nothing
	}
	
	public FunctionContext getFunctionContext() {
		return functionContext;
	}
	
	public BpelExecutionContext getBpelExecutionContext() {
		return bpelExecutionContext;
	}
	
	public AbstractBpelExpression() {
		
		((XPathFunctionContext) functionContext).registerFunction(null, EXPRESSION_GET_VARIABLE, new GetVariableFunction());
		((XPathFunctionContext) functionContext).registerFunction(null, EXPRESSION_SET_VARIABLE, new SetVariableFunction());
		((XPathFunctionContext) functionContext).registerFunction(null, EXPRESSION_ISNULL, new IsNull());
		
		// The groups register in this order.
		functionList.add(new StringFunction());
        functionList.add(new ArrayFunction());
        functionList.add(new ListFunction());
        functionList.add(new MapFunction());
        functionList.add(new ObjectFunction());
        functionList.add(new XmlFunction());
        functionList.add(new ConversionFunction());
        
        // Registration happens during construction, before any execution context exists.
        for ( ExtendedFunction exFunction : functionList ) {
        	exFunction.registerFunctions((XPathFunctionContext) functionContext);
        }
	}
	
	private class GetVariableFunction implements Function {
        public Object call(Context xpath, List list) throws FunctionCallException {
            // There is no try block here, so a failure in getValue propagates unwrapped, unlike
            // setVariable and isNull.
            return bpelExecutionContext.getVariableData().getValue((String) list.get(0));
        }
    }

    private class SetVariableFunction implements Function {
        public Object call(Context xpath, List list) throws FunctionCallException {
            // The first argument names the variable; the second is the value to store.
            String vname = (String) list.get(0);
            try {
                Class clazz = bpelExecutionContext.getVariableData().getClazz(vname);
                // XPath numbers arrive as Double. For an int variable, setVariable('n', 3) turns
                // 3.0 into Integer 3 before storing.
                Object object = getNumberValueInDouble(clazz, list.get(1));
                bpelExecutionContext.getVariableData().setValue(vname, object);
                // Reports success as Boolean.TRUE. Any exception, such as an unknown variable,
                // becomes FALSE rather than a function-call error.
                return Boolean.TRUE;
            } catch (Exception e) {
                return Boolean.FALSE;
            }
        }
    }

	
	private class IsNull implements Function {
        public Object call(Context xpath, List list) throws FunctionCallException {
            try {
                Object obj = list.get(0);
                // A string that names an existing variable tests that variable's value. Otherwise
                // the argument itself is tested, so isNull('abc') with no variable abc returns
                // false.
                if (obj instanceof String) {
                    String arg = (String) obj;
                    if (bpelExecutionContext.getVariableData().getVariables().containsKey(arg)) {
                        return bpelExecutionContext.getVariableData().getValue(arg) == null;
                    }
                }
                return obj == null;
            } catch (Exception ex) {
                throw new FunctionCallException(ex);
            }
        }
    }
	
	// XPath numbers arrive as Double; narrow them to the variable's primitive type
	private Object getNumberValueInDouble(Class clazz, Object value){
		// Null and non-Double values pass through unchanged.
		if(value == null || !value.getClass().equals(Double.class)) return value;
		 	Double doubleV = (Double) value;
		    // The int, long and float branches truncate toward zero, so 3.7 becomes 3 for an int
		    // variable. Any other class, including double and the boxed types, keeps the Double.
		    if(clazz.equals(int.class)) return new Integer(doubleV.intValue());
		    else if(clazz.equals(long.class)) return new Long(doubleV.longValue());
		    else if(clazz.equals(float.class)) return new Float(doubleV.floatValue());
		    else return value;
		
	}
}
