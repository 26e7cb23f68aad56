/*
 * Spring-configured expression evaluator that keeps the execution context in a ThreadLocal, so
 * getVariable, setVariable and isNull act on the context set by the calling thread. The
 * constructor registers those three functions. The injected ExtendedFunction list is registered
 * only in afterPropertiesSet, so setFunctionList must be called before it. A thread calls
 * setBpelExecutionContext before evaluating and unsetBpelExecutionContext afterwards.
 */
package kr.co.dormerex.nanoflow.expression;

import java.util.ArrayList;
import java.util.List;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.BpelExecutionContextAware;
import kr.co.dormerex.nanoflow.util.POJOType;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.FunctionContext;
import org.jaxen.XPathFunctionContext;
import org.springframework.beans.factory.InitializingBean;

public class NanoFlowFunction extends BpelFunction implements BpelExpression, BpelExecutionContextAware , InitializingBean {
	/**
	 * get returns null on a thread that never called setBpelExecutionContext.
	 */
	private ThreadLocal<BpelExecutionContext> bpelExecutionContext = new ThreadLocal<BpelExecutionContext>();
	
	private FunctionContext functionContext = new XPathFunctionContext();
	
	/**
	 * Starts empty, so without setFunctionList only the three built-in functions exist.
	 */
	private List<ExtendedFunction> functionList = new ArrayList<ExtendedFunction>();
	
	
	@Override
	public void setBpelExecutionContext(BpelExecutionContext bpelExecutionContext) {
		this.bpelExecutionContext.set(bpelExecutionContext);
		
		for ( ExtendedFunction exFunction : functionList ) {
			// Extended functions receive the context just stored for this thread.
			exFunction.setBpelExecutionContext(this.bpelExecutionContext.get());
		}
	}
	
	public void unsetBpelExecutionContext() {
		// Removes only the calling thread's entry; a reused thread would otherwise keep the
		// previous context.
		bpelExecutionContext.remove();
	}
	
	public BpelExecutionContext getBpelExecutionContext() {
		return bpelExecutionContext.get();
	}	

	public FunctionContext getFunctionContext() {
		return functionContext;
	}
	
	public void setFunctionList(List<ExtendedFunction> functionList) {
		// Replacing the list after afterPropertiesSet does not register the new functions.
		this.functionList = functionList;
	}
	
	public List<ExtendedFunction> getFunctionList() {
		return functionList;
	}
	
	public NanoFlowFunction() {
		((XPathFunctionContext) functionContext).registerFunction(null, EXPRESSION_GET_VARIABLE, new GetVariableFunction());
		((XPathFunctionContext) functionContext).registerFunction(null, EXPRESSION_SET_VARIABLE, new SetVariableFunction());
		((XPathFunctionContext) functionContext).registerFunction(null, EXPRESSION_ISNULL, new IsNullFunction());
	} 
	
	/**
	 * Invoked by Spring once properties are injected.
	 */
	public void afterPropertiesSet() throws Exception {
		for ( ExtendedFunction exFunction : functionList ) {
			exFunction.registerFunctions((XPathFunctionContext) functionContext);
		}		
	}
	
	private class GetVariableFunction implements Function {
        public Object call(Context xpath, List list) throws FunctionCallException {
        	// Wraps failures, such as a null context on this thread, in FunctionCallException.
        	try {
        		return getBpelExecutionContext().getVariableData().getValue((String) list.get(0));
        	} catch (Exception ex) {
        		throw new FunctionCallException(ex);
        	}
        }
    }

    private class SetVariableFunction implements Function {
        public Object call(Context xpath, List list) throws FunctionCallException {
            String vname = (String) list.get(0);
            try {
                Class clazz = getBpelExecutionContext().getVariableData().getClazz(vname);
                // Converts through POJOType to the variable's declared class; unlike the abstract
                // base, this is not limited to narrowing Doubles.
                Object object = POJOType.getPrimitiveValueAs(list.get(1), clazz);
                getBpelExecutionContext().getVariableData().setValue(vname, object);
                return Boolean.TRUE;
            } catch (Exception e) {
                // Any failure is reported as FALSE instead of an error.
                return Boolean.FALSE;
            }
        }
    }
	
	private class IsNullFunction implements Function {
        public Object call(Context xpath, List list) throws FunctionCallException {
            try {
                Object obj = list.get(0);
                // Same rule as the base class: a string naming a known variable tests its value,
                // and anything else tests the argument itself.
                if (obj instanceof String) {
                    String arg = (String) obj;
                    if (getBpelExecutionContext().getVariableData().getVariables().containsKey(arg)) {
                        return getBpelExecutionContext().getVariableData().getValue(arg) == null;
                    }
                }
                return obj == null;
            } catch (Exception ex) {
                throw new FunctionCallException(ex);
            }
        }
    }

}
