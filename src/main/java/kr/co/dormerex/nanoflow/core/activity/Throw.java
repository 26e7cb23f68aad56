/*
 * Builds an exception object and passes it to the activity's exception handling instead of ending
 * normally. run() looks up the fault variable's registered class and builds an instance by
 * reflection from the input values. It stores the result as the runtime fault and then calls
 * onException. Construction first asks for a public constructor whose parameter classes match the
 * inputs exactly. If none matches, it tries constructors whose last parameter is an array of the
 * last input's type. read() takes the fault info and the input elements from the activity's XML
 * node.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.data.InputData;
import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;
import kr.co.dormerex.nanoflow.util.POJOType;
import kr.co.dormerex.nanoflow.util.ReflectionUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Throw extends Activity {

	private static final long serialVersionUID = 1L;

	public Throw(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}
	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		// Declared outside the try so the catch blocks can name the fault class in their messages.
		Exception e = null;
		Class<?> faultVarClass = null;
		try {
			// With no fault variable, a generic BpelException is used as the fault.
			if(faultVariable != null) {
				faultVarClass = getBpelExecutionContext().getVariableData().getClazz(faultVariable);
				// A fault class that is not an Exception fails this cast and is reported below as
				// an invalid fault variable type.
				e = (Exception)createFaultVariable(faultVarClass);
			} else {
				e = new BpelException("throw activity excuted");
			}			
			this.setRuntimeFaultVariable(e);
			this.onException(this, e);
		} catch (ClassCastException ex) {
			this.onException(this, new BpelException(ErrorMessages.format(ErrorKey.INVALID_FAULTVARIABLE_TYPE, faultVarClass), ex));
		} catch (NoSuchMethodException ex) {
			// Reached only when neither the exact nor the array-tail constructor worked. Unlike
			// the other failures, it leaves run() as a thrown BpelException rather than going
			// through onException.
			throw new BpelException(ErrorMessages.format(ErrorKey.NO_SUCH_CONSTRUCTOR, faultVarClass.getName() + ".<init>", getBpelProcess().getName(), getInfo()), ex);
		} catch (Exception ex) {
			this.onException(this, new BpelException(ErrorMessages.format(ErrorKey.REFLECTION_CREATE_ERROR, ex), ex));
		}		
	}

	/**
	 * Creates the fault variable by calling a constructor of the fault variable class with the input values.
	 * @param faultVarClass
	 * @return
	 */
	private Object createFaultVariable(Class<?> faultVarClass) throws NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {		
		// Both arrays are sized to the input count, and the shared index i keeps each type aligned
		// with its value.
		Class<?> parameterTypes[] = new Class[this.getInputs().size()];
		Object[] parameters = new Object[this.getInputs().size()];
		int i = 0;
		Iterator<InputData> iter = getInputs().iterator();	
		while(iter.hasNext()) {
			InputData inputData = iter.next();
			// A variable input with no declared type takes the class registered for that variable;
			// every other input uses its declared type.
			if(inputData.isVariable() && inputData.getType() == null) {
				parameterTypes[i] = super.getBpelExecutionContext().getVariableData().getClazz(inputData.getInput());
			} else {
				parameterTypes[i] = inputData.getType();
			}		
			if(inputData.isVariable()) {
				parameters[i] = super.getBpelExecutionContext().getVariableData().getValue(inputData.getInput());
			} else {
				// A literal input's text is converted to its parameter type.
				parameters[i] = POJOType.getValue(parameterTypes[i], inputData.getInput());
			}
			i++;
		}
		try {
			// getConstructor matches exact parameter classes, so an Integer input will not find an
			// int constructor.
			Constructor<?> cons = faultVarClass.getConstructor(parameterTypes);
			return cons.newInstance(parameters);
		} catch (NoSuchMethodException e) {
			return getFaultVariableInstance(faultVarClass, parameterTypes, parameters, e);
		}
	}
	
	/**
	 * subclass can override this method for variable arguments.
	 * @param beanClass
	 * @param parameterTypes
	 * @param parameters
	 * @param ex 
	 * @throws NoSuchMethodException 
	 */
	protected Object getFaultVariableInstance(Class<?> beanClass, Class<?>[] parameterTypes, Object[] parameters, NoSuchMethodException ex ) throws ClassNotFoundException, NoSuchMethodException {
		// Candidates are tried in order and the first successful construction wins. Failures of
		// single candidates are swallowed.
		List<Constructor<?>> constructorCandidates = getConstructorCandidates(beanClass, parameterTypes);
		for (Constructor<?> constructor : constructorCandidates) {
			try {
				Object[] args = ReflectionUtil.getParameters(constructor.getParameterTypes(), parameterTypes, parameters);
				return constructor.newInstance(args);
			} catch (Exception e) {
			}
			
		}
		// Rethrows the original lookup failure when no candidate could be built.
		throw ex; 
	}
	/**
	 * called by getFaultVariableInstance
	 * @param beanClass
	 * @param parameterTypes
	 * @return
	 * @throws ClassNotFoundException
	 */
	protected List<Constructor<?>> getConstructorCandidates(Class<?> beanClass, Class<?> parameterTypes[]) throws ClassNotFoundException {
		List<Constructor<?>> ret = new ArrayList<Constructor<?>>();
		Class<?>[] constructorParamTypes;
		// Parameter counts are not compared. With inputs (String, String), both (String, String[])
		// and (String[]) qualify, because the array component equals the last input type.
		for (Constructor<?> constructor : beanClass.getConstructors()) {
			constructorParamTypes = constructor.getParameterTypes();
			Class<?> candidateLastParamType = ReflectionUtil.getLastParameterType(constructorParamTypes);
			Class<?> currentLastParamType = ReflectionUtil.getLastParameterType(parameterTypes);
			if (candidateLastParamType != null && candidateLastParamType.isArray())
			{
				// Exact equality is required, so an Integer input does not match an int[]
				// parameter.
				if (currentLastParamType.equals(candidateLastParamType.getComponentType())) {
					ret.add(constructor);
				}
				
			} 
		}
		return ret;
	}

	@Override
	protected Activity read(Node node) {
		readFaultInfo(node);
		NodeList nlArgs = node.getChildNodes();
		for (int i=0; i< nlArgs.getLength() ;i++) {
			Node child = nlArgs.item(i);			
			// Text and comment nodes are skipped; only input elements are added.
			if (child.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			if (child.getNodeName().equals("input"))
			{								
				addInputs(child);								
			}
		}
		return this;
	}

}
