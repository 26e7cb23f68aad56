/*
 * Constant message keys for process errors, grouped by the component they concern. Every key
 * except UNEXPECTED_ERROR is a class's fully qualified name followed by a dotted suffix. For
 * example, ASSIGN_ERROR is the name of AssignData followed by ".AssignError". Renaming or moving
 * one of the referenced classes therefore changes the text of its keys, and any table keyed by
 * these strings must change with it.
 */
package kr.co.dormerex.nanoflow.exception;

import kr.co.dormerex.nanoflow.core.BpelProcessManager;
import kr.co.dormerex.nanoflow.core.activity.Activity;
import kr.co.dormerex.nanoflow.core.activity.Invoke;
import kr.co.dormerex.nanoflow.core.activity.Receive;
import kr.co.dormerex.nanoflow.core.activity.Throw;
import kr.co.dormerex.nanoflow.core.activity.While;
import kr.co.dormerex.nanoflow.core.data.AssignData;
import kr.co.dormerex.nanoflow.core.data.VariableData;
import kr.co.dormerex.nanoflow.expression.BpelFunction;
import kr.co.dormerex.nanoflow.repository.BpelRepository;

public class ErrorKey {
	/**
	 * Private so the class is never instantiated; it only holds static constants.
	 */
	private ErrorKey() {}
	
	/* BpelRepository */
	public static final String QNAME_FIND_ERROR = BpelRepository.class.getName() + ".QNameFindError";
	
	/* AssignData */
	public static final String ASSIGN_NEED_BOTH                      = AssignData.class.getName() + ".NeedBothAssignData";
	/**
	 * Shares the AssignData prefix with ASSIGN_NEED_BOTH and differs only in the suffix.
	 */
	public static final String ASSIGN_ERROR                      	 = AssignData.class.getName() + ".AssignError";

	/* Variable */
	public static final String VARIABLE_NEED_SET					 = VariableData.class.getName() + ".NeedSetVariable";
	/**
	 * The three variable keys share the VariableData prefix.
	 */
	public static final String INVALID_VARIABLETYPE 			 	 = VariableData.class.getName() + ".InvalidVariableType";
	public static final String EMPTY_VARIABLENAME 				 	 = VariableData.class.getName() + ".EmptyVariableName";
	
	/* Activity */
    public static final String DUPLICATE_INPUT = Activity.class.getName() + ".DuplicateInput";
    public static final String THREAD_POOL_ERROR = Activity.class.getName() + ".ThreadPoolError";
    public static final String INVALID_CONDITION_RESULT = Activity.class.getName() + ".InvalidConditionResult";
    public static final String INVALID_EXPRESSION = Activity.class.getName() + ".InvalidExpression";    
    /**
     * The suffix here is ".NodeUtil", not a name matching the constant.
     */
    public static final String READ_NODE_ERROR = Activity.class.getName() + ".NodeUtil";    
    public static final String EVENT_NOTIFICATION_ERROR = Activity.class.getName() + ".EventNotificationError";

    /**
     * This is the only key with no class-name prefix; the constant's value is the bare word
     * "unexpected".
     */
    public static final String UNEXPECTED_ERROR                      = "unexpected";

    // Receive
    public static final String RECEIVE_TIMEOUT                       = Receive.class.getName() + ".Timeout";
    
    // Invoke
    public static final String INVALID_PARTNERLINK                   = Invoke.class.getName() + ".InvalidPartnerLink";
    /**
     * The Invoke keys all share one prefix, so their suffixes must stay distinct.
     */
    public static final String INVALID_INVOKE_OPERATION             = Invoke.class.getName() + ".InvalidOperation";
    public static final String INVALID_ARGUMENT                     = Invoke.class.getName() + ".InvalidArgument";
    public static final String INVALID_INVOKE					 	= Invoke.class.getName() + ".Invalid";
    public static final String REFLECTION_INVOKE_ERROR              = Invoke.class.getName() + ".ReflectionInvoke";
    public static final String INVOKEWF_ERROR						= Invoke.class.getName() + ".WFInvoke";
    public static final String NO_SUCH_METHOD						= Invoke.class.getName() + ".NoSuchMethod";
    
    // While
    public static final String INVALID_COLLECTION_TYPE             = While.class.getName() + ".InvalidCollectionType";
    
    // Throw
    public static final String INVALID_FAULTVARIABLE_TYPE            = Throw.class.getName() + ".InvalidFaultVariableType";
    public static final String REFLECTION_CREATE_ERROR              = Throw.class.getName() + ".ReflectionCreate";
    /**
     * The Throw keys cover faults raised while building a fault object by reflection, plus
     * user-defined exceptions.
     */
    public static final String NO_SUCH_CONSTRUCTOR           = Throw.class.getName() + ".NoSuchConstructor";
    public static final String USER_DEFINED_EXCEPTION			   = Throw.class.getName() + ".UserDefinedException";

    // Expression
    public static final String EXCEPTION_IN_FUNCTION			   = BpelFunction.class.getName() + ".ExceptionInFunction";
    
    // BpelProcManager
    public static final String NO_WAIT_CORID                 = BpelProcessManager.class.getName() + ".NoWaitCorId";
    /**
     * These keys all use the BpelProcessManager prefix.
     */
    public static final String INVALID_CORRELATION_ID        = BpelProcessManager.class.getName() + ".InvalidCorrelationId";
    public static final String NO_THREADPOOL_NAME            = BpelProcessManager.class.getName() + ".NoThreadPoolName";
    public static final String NO_DEFAULT_THREADPOOL         = BpelProcessManager.class.getName() + ".NoDefaultThreadPool";
}
