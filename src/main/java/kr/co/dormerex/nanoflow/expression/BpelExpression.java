/*
 * Contract for expression evaluators: expose a Jaxen FunctionContext, and bind, unbind and read
 * the execution context those functions act on. The constants are XPath function names.
 * AbstractBpelExpression and NanoFlowFunction register the first three.
 */
package kr.co.dormerex.nanoflow.expression;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

import org.jaxen.FunctionContext;

public interface BpelExpression {
	public static final String EXPRESSION_ISNULL = "isNull";
	public static final String EXPRESSION_GET_VARIABLE = "getVariable"; 
	public static final String EXPRESSION_SET_VARIABLE = "setVariable";
	public static final String EXPRESSION_GET_PROCID = "getProcId";
	public static final String EXPRESSION_GET_SEQUENCE = "getSequence";
	
	public FunctionContext getFunctionContext();
	
	public void setBpelExecutionContext(BpelExecutionContext bpelExecutionContext);

	public void unsetBpelExecutionContext();
	
	public BpelExecutionContext getBpelExecutionContext();
}
