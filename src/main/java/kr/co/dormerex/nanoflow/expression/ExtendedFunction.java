package kr.co.dormerex.nanoflow.expression;

import java.lang.reflect.Array;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.BpelExecutionContextAware;
import kr.co.dormerex.nanoflow.core.data.VariableData;

import org.jaxen.XPathFunctionContext;

/**
 * 확장 XPath 함수 그룹의 기본 클래스
 * one instance serves every process and thread, so the execution context is kept per thread
 */
public abstract class ExtendedFunction extends BpelFunction implements BpelExecutionContextAware {
	private ThreadLocal<BpelExecutionContext> bpelExecutionContext = new ThreadLocal<BpelExecutionContext>();

	public abstract void registerFunctions(XPathFunctionContext functionContext);

	@Override
	public void setBpelExecutionContext(BpelExecutionContext bpelExecutionContext) {
		this.bpelExecutionContext.set(bpelExecutionContext);
	}

	protected BpelExecutionContext getBpelExecutionContext() {
		return bpelExecutionContext.get();
	}

	/**
	 * @param arg a variable's name, or a value
	 * @return the value of the variable that arg names, else arg itself
	 */
	protected Object getFirstArgValue(Object arg, String typeName) {
		VariableData variableData = getBpelExecutionContext().getVariableData();
		if (arg instanceof String && variableData.getVariables().containsKey(arg)) {
			return variableData.getValue((String) arg);
		}
		return arg;
	}

	/**
	 * @param type the expected class; Array.class stands for any array
	 */
	protected void checkTypeOfValue(Object value, Class<?> type) {
		if (value == null || (type.equals(Array.class) ? value.getClass().isArray() : type.isInstance(value))) {
			return;
		}
		throw new IllegalArgumentException(new StringBuilder("the value is not of the type ").append(type.getSimpleName())
				.append(": ").append(value).toString());
	}
}
