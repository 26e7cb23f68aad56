/*
 * Calls a partner. run asks the partner data whether partnerLink names a bean or a workflow. For a
 * bean it invokes the public method named operation reflectively with the activity's inputs,
 * falling back to a method whose last parameter is an array. For a workflow it creates the process
 * {namespace}operation as a sub-process that reports to this invoke and executes it. Each failure
 * is passed to onException and ends the activity there; onEnd follows only a successful call. read
 * must fill the fields from the XML before run.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.BpelExecutionContextAware;
import kr.co.dormerex.nanoflow.core.data.PartnerData;
import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;
import kr.co.dormerex.nanoflow.util.ReflectionUtil;

import org.w3c.dom.Node;

/**
 * partnerLink 의 빈 메소드, 또는 다른 프로세스(워크플로우)를 호출한다
 */
public class Invoke extends Activity {
	private static final long serialVersionUID = 1L;
	/**
	 * Name looked up in PartnerData to choose between a bean call and a workflow call.
	 */
	private String partnerLink;
	private String operation;
	private String output;
	/**
	 * When true, the sub-process is executed with fork set, and its reply is not copied to output.
	 */
	private boolean fork = false;

	public Invoke(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		// False means the helper has already reported a failure through onException, so onEnd must
		// not also be called.
		boolean invoked;
		try {
			PartnerData partnerData = getBpelExecutionContext().getPartnerData();
			if (partnerData.isBean(partnerLink)) {
				invoked = invokeBean(partnerData.getBean(partnerLink));
			} else {
				invoked = invokeWorkflow(partnerData.getWFNamespace(partnerLink));
			}
		} catch (Exception ex) {
			// Failures from the partner lookup, and exceptions the helpers let through, end up
			// here; the return skips onEnd.
			onException(this, ex);
			return;
		}
		if (invoked) {
			onEnd(this);
		}
	}

	private boolean invokeBean(Object bean) throws Exception {
		Class<?>[] parameterTypes = getInputTypes();
		Object[] parameters = getInputValues();
		Object result;
		getBpelExecutionContext().setCurrentBpelExecutionContext();
		// A bean that implements BpelExecutionContextAware receives this activity's context before
		// its method runs.
		if (bean instanceof BpelExecutionContextAware)
			((BpelExecutionContextAware) bean).setBpelExecutionContext(getBpelExecutionContext());
		try {
			try {
				// getMethod needs an exact match on these parameter classes, and it finds public
				// methods only.
				result = bean.getClass().getMethod(operation, parameterTypes).invoke(bean, parameters);
			} catch (NoSuchMethodException ex) {
				// If no varargs candidate fits, the original NoSuchMethodException is rethrown and
				// reaches the outer catch below.
				result = invokeVarArgsMethod(bean, parameterTypes, parameters, ex);
			}
		} catch (NoSuchMethodException ex) {
			// The message names class.operation(parameters), the process name and getInfo(), then
			// the activity stops without onEnd.
			onException(this, new BpelException(ErrorMessages.format(ErrorKey.NO_SUCH_METHOD, new StringBuilder(bean.getClass().getName())
					.append(".").append(operation).append("(").append(ReflectionUtil.getParameterString(parameterTypes)).append(")").toString(),
					getBpelProcess().getName(), getInfo()), ex));
			return false;
		} catch (InvocationTargetException ex) {
			// getCause unwraps the exception that the bean's method itself threw, so the fault
			// carries it rather than the reflection wrapper.
			onException(this, new BpelException(ErrorMessages.format(ErrorKey.REFLECTION_INVOKE_ERROR, operation, ex.getCause()), ex.getCause()));
			return false;
		}
		// For a void method, invoke returns null, and that null is stored as the output.
		setOutputVariable(output, result);
		return true;
	}

	/**
	 * calls a method whose last parameter is an array of the last input's class (variable arguments)
	 */
	private Object invokeVarArgsMethod(Object bean, Class<?>[] parameterTypes, Object[] parameters, NoSuchMethodException ex) throws Exception {
		// Takes the first public method named operation whose last parameter is an array of the
		// last input's class. For example, inputs (String, String) match m(String, String...).
		// Parameter counts are not compared here; ReflectionUtil.getParameters arranges the
		// arguments.
		Class<?> lastParameterType = ReflectionUtil.getLastParameterType(parameterTypes);
		for (Method method : bean.getClass().getMethods()) {
			Class<?> candidateLastParamType = ReflectionUtil.getLastParameterType(method.getParameterTypes());
			if (method.getName().equals(operation) && candidateLastParamType != null && candidateLastParamType.isArray()
					&& candidateLastParamType.getComponentType().equals(lastParameterType)) {
				return method.invoke(bean, ReflectionUtil.getParameters(method.getParameterTypes(), parameterTypes, parameters));
			}
		}
		throw ex;
	}

	/**
	 * runs the process {namespace}operation as a sub-process of this invoke
	 */
	private boolean invokeWorkflow(String namespace) {
		BpelProcess process;
		try {
			// The name joins the partner's namespace with operation, so namespace urn:order and
			// operation price give {urn:order}price.
			process = getBpelProcessContext().newBpelProcess(new QName(namespace, operation));
			// Parent, listener and super process are set before execute so that the sub-process's
			// events reach this invoke.
			process.setParent(this);
			process.addBpelActivityListener(this);
			process.setSuperProcess(getBpelProcess());
			process.setFork(fork);
			// The sub-process runs with the caller's custom thread pool name.
			process.getBpelExecutionContext().setCustomThreadPoolName(getBpelExecutionContext().getCustomThreadPoolName());
			process.execute(getInputValues(), fork, false, getOriginatorBpelProcess());
		} catch (Exception ex) {
			onException(this, new BpelException(ErrorMessages.format(ErrorKey.INVOKEWF_ERROR, new QName(namespace, operation), ex), ex));
			return false;
		}
		// With fork, the reply is not read and the output variable is left unchanged.
		if (!fork) {
			setOutputVariable(output, process.getReplyMessage());
		}
		return true;
	}

	@Override
	protected Activity read(Node node) {
		partnerLink = getAttribute(node, TAG_PARTNER_LINK);
		operation = getAttribute(node, TAG_OPERATION);
		// Only "true", in any case, turns these on; a missing or other value means false.
		fork = "true".equalsIgnoreCase(getAttrValueIgnoreExceptionNullReturn(node, TAG_INVOKE_FORK));
		continueAfterHandlingFault = "true".equalsIgnoreCase(getAttrValueIgnoreExceptionNullReturn(node, TAG_EXT_CONTINUE_AFTER_HANDLINGFAULT));
		readFaultInfo(node);
		// readInputsAndOutput reads the inputs and returns the output variable's name.
		output = readInputsAndOutput(node);
		return this;
	}
}
