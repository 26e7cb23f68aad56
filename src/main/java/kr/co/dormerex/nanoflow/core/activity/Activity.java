/*
 * Abstract base for the nodes of a process tree that is built from a DOM and run by a visitor.
 * appendChild walks a node's element children, newInstance maps each tag name to an Activity
 * subclass, and read recurses through them, registering each parent as a listener of its children.
 * As a result, start, end, timeout, interrupt and exception events climb through every ancestor's
 * listeners. accept skips work once the shared BpelExecutionContext is terminated, fires onStart,
 * then either runs inline or hands the activity to a thread pool. run calls the visitor and
 * reports onEnd or onException. Variables, the process, the process manager and the shared XPath
 * expression object all come from that context, while ids come from static counters.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelActivityListener;
import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.BpelProcessContext;
import kr.co.dormerex.nanoflow.core.BpelProcessManager;
import kr.co.dormerex.nanoflow.core.UserThreadBpelProcessManager;
import kr.co.dormerex.nanoflow.core.data.InputData;
import kr.co.dormerex.nanoflow.core.visitor.Acceptor;
import kr.co.dormerex.nanoflow.core.visitor.BpelVisitor;
import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;
import kr.co.dormerex.nanoflow.expression.BpelExpression;
import kr.co.dormerex.nanoflow.management.AbstractManagement;
import kr.co.dormerex.nanoflow.util.POJOType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.XPath;
import org.jaxen.XPathFunctionContext;
import org.jaxen.dom.DOMXPath;
import org.jaxen.util.SingletonList;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xutil4j.common.ConstUtils;
import xutil4j.common.ErrorUtils;
import xutil4j.xml.DomUtils;

/**
 * Each instance is both a tree node and a listener, and the Runnable side lets parallel activities
 * be submitted to a thread pool.
 */
public abstract class Activity extends AbstractManagement implements Acceptor, Runnable, BpelActivityListener, Serializable{
	private static final long serialVersionUID = 1L;
	private String runningType;

	private Throwable throwable;

	protected static final transient Log logger = LogFactory.getLog(Activity.class);

	/**
	 * Shared by every instance across all processes and changed only inside the synchronized
	 * countupUniqueId, which wraps it back to zero past MAX_VALUE_NO.
	 */
	protected static transient long uniqueId = 0L;
	/**
	 * Never wraps, and is only advanced by the synchronized countupUniqueProcId, so each procId
	 * suffix differs within one class loader.
	 */
	protected static transient long uniqueProcId = 0L;
	protected static final transient String TIME = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Copy-on-write lists give iterators a snapshot, so listeners or children added while another
	 * thread iterates do not cause ConcurrentModificationException.
	 */
	private transient List<Activity> children = new CopyOnWriteArrayList<Activity>();
	private transient List<InputData> inputs = new  CopyOnWriteArrayList<InputData>();
	private transient BpelVisitor bpelVisitor;
	/**
	 * Set by run on whichever thread executes the activity; isExecuted and interrupt both read it.
	 */
	private transient Thread currentThread;   //for force exit(interrupt)

	/**
	 * The DOM element this activity was built from, stored by setNodeName.
	 */
	protected transient Node node;

	/**
	 * appendChild adds the parent activity here, which is how events reach ancestors.
	 */
	protected transient List<BpelActivityListener> bpelActivityListeners = new CopyOnWriteArrayList<BpelActivityListener>();
	private BpelExecutionContext bpelExecutionContext;
	/**
	 * Decides in accept whether the activity runs on the caller's thread or is submitted to a
	 * pool; markProcessAsFailure also stops its upward walk at a parallel ancestor.
	 */
	private boolean parallel = false;

	/**
	 * Both times start at construction, so the getters return a non-null Date even before nowStart
	 * or nowEnd is called.
	 */
	private Date startTime = new Date();
	private Date endTime = new Date();
	protected String activityName;
	protected String name;
	private String faultName;
	protected String faultVariable;
	protected boolean faultHandled = false;
	protected transient boolean faultHandling = false;
	protected boolean exceptionOccurred = false;
	protected transient boolean metParallel = false;
	/**
	 * Stays -1 until setSequence is called; getInfo and the XPath sequence function report it as
	 * is.
	 */
	private int sequence = -1;

	private String id;
	/**
	 * Created lazily by getProcId on first request.
	 */
	private String procId = null;

	//EXT part ...(Extended Bpel)
	private transient Activity parent;
	private transient Activity child;
	private transient Activity faultActivity;
	/**
	 * Starts empty, and setFaultActivities can swap in a different queue.
	 */
	private transient Queue<Activity> faultActivities = new LinkedList<Activity>();
	protected transient boolean continueAfterHandlingFault = false;

	/**
	 * Returns this when every child was read, or null when any child fails; appendChild treats a
	 * null from a child's read as failure and stops.
	 */
	protected Activity read(Node node){
		return appendChild(node);
	}

	/**
	 * The context must be non-null, because nearly every accessor dereferences it; for example,
	 * the first Activity created in a JVM gets id "0".
	 */
	public Activity(BpelExecutionContext bpelExecutionContext){ //each must have reference to context
		this.bpelExecutionContext = bpelExecutionContext;
		id = String.valueOf(countupUniqueId());
	}

	/**
	 * Pre-increment means the first value handed out is "1".
	 */
	private static synchronized String countupUniqueProcId(){
		return String.valueOf(++uniqueProcId);
	}

	/**
	 * Joins the current millisecond count and the counter with a dot, so a clock of 1000 and a
	 * counter of 5 give "1000.5".
	 */
	protected String timekeyProcId(){
		return new StringBuilder(String.valueOf( System.currentTimeMillis())).append(".").
			append(countupUniqueProcId()).toString();
	}

	/**
	 * Post-increment with a wrap check: when uniqueId is 99999999 the call returns 99999999 and
	 * leaves 100000000, which exceeds MAX_VALUE_NO, so the next call resets and returns 0; ids
	 * therefore lie in 0..99999999 and repeat after a wrap.
	 */
	private static synchronized long countupUniqueId(){
		if(uniqueId > MAX_VALUE_NO)
			uniqueId = 0L;
		return uniqueId++;
	}

	protected final void nowStart(){
		startTime = new Date();
	}

	protected final void nowEnd(){
		endTime = new Date();
	}

	public final void setEndTime(Date date){
		endTime = date;
	}

	public final Date getStartTime(){
		return startTime;
	}

	public final Date getEndTime(){
		return endTime;
	}	

	public final String getId(){
		return id;
	}

	public void setId(String id){
		this.id = id;
	}

	protected void setFaultName(String faultName){
		this.faultName = faultName;
	}

	public String getFaultName(){
		return faultName;
	}

	public String getFaultVariable(){
		return faultVariable;
	}

	public boolean faultHandled(){
		return faultHandled;
	}

	public void setFaultHandling(boolean faultHandling){
		this.faultHandling = faultHandling;
	}

	public boolean faultHandling(){
		return faultHandling;
	}

	public boolean exceptionOccurred(){
		return exceptionOccurred;
	}

	public void setMetParallel(boolean metParallel){
		this.metParallel = metParallel;
	}

	public boolean metParallel(){
		return metParallel;
	}

	public boolean continueProcessingAfterHandlingFault(){
		return continueAfterHandlingFault;
	}

	public BpelExecutionContext getBpelExecutionContext(){
		return bpelExecutionContext;
	}

	public BpelProcess getBpelProcess(){
		return getBpelExecutionContext().getBpelProcess();
	}

	/**
	 * Changes the id of the owning process, not this activity's own id.
	 */
	public void setBpelProcessId(String id){
		getBpelProcess().setId(id);
	}

	public BpelProcess getOriginatorBpelProcess(){
		return getBpelExecutionContext().getOriginatorBpelProcess();
	}

	public BpelProcessManager getBpelProcessManager(){
		return getBpelExecutionContext().getBpelProcessManager();
	}

	public void setSequence(int sequence){
		this.sequence = sequence;
	}

	public int getSequence(){
		return sequence;
	}

	/**
	 * Calling getProcId here creates and fixes the procId if none was set yet.
	 */
	public String getInfo(){
		return new StringBuilder("process:").append(getBpelProcess()).append(" procid:").append(getProcId())
		.append(" activity:").append(getActivityName()).append(" id:").append(getId())
		.append(" name:").append(getName()).append(" no:").append(getSequence()).toString();
	}

	/**
	 * Never returns null; an element without a name attribute reads as the empty string.
	 */
	public String getName(){
		return name == null ? "" : name;
	}

	public String getActivityName(){
		return activityName;
	}

	/**
	 * A missing or empty attribute leaves name null rather than throwing.
	 */
	private void readName(Node node){
		// target,source,link has name too
		name = getAttrValueIgnoreExceptionNullReturn(node, "name");
	}

	/**
	 * Either field stays null when its attribute is absent or empty.
	 */
	protected void readFaultInfo(Node node){
		faultName = getAttrValueIgnoreExceptionNullReturn(node, "faultName");
		faultVariable = getAttrValueIgnoreExceptionNullReturn(node, "variable");
	}

	/**
	 * Does nothing unless readFaultInfo found a variable attribute; otherwise it stores the
	 * Throwable itself as that variable's value.
	 */
	protected void setRuntimeFaultVariable(Throwable throwable){
		if(faultVariable == null)
			return;
		getBpelExecutionContext().getVariableData().setValue(faultVariable, throwable);
	}



	public List<Activity> getChildren() {
		return children;
	}

	/**
	 * Returns null for a missing attribute, for an empty value (getAttribute already maps "" to
	 * null), and for any other failure, such as a node whose getAttributes() is null.
	 */
	protected String getAttrValueIgnoreExceptionNullReturn(Node node, String attrName){
		try{
			return getAttribute(node, attrName);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Requires the attribute to be both present and non-empty; a missing attribute throws from
	 * getAttribute, and an empty one throws here.
	 */
	protected String getAttrValueWithNullException(Node node, String attrName){
		String attrValue = getAttribute(node, attrName);
		if(StringUtils.isEmpty(attrValue))
			throw new BpelException(ErrorMessages.format(ErrorKey.READ_NODE_ERROR, 
					new Object[]{attrName, node, ""}), (Element) node);

		return attrValue;
	}	

	/**
	 * Keeps each listener at most once, comparing with equals, so a second registration does not
	 * cause double notification.
	 */
	public void addBpelActivityListener(BpelActivityListener bpelActivityListener) {
		if(getBpelActivityListeners().contains(bpelActivityListener))
			return;
		getBpelActivityListeners().add(bpelActivityListener);
	}

	/**
	 * Stores the given list object itself, so later changes to that list are seen by the event
	 * methods.
	 */
	protected void setBpelActivityListener(List<BpelActivityListener> bpelActivityListeners) {
		this.bpelActivityListeners = bpelActivityListeners;
	}

	/**
	 * Called by newInstance before read, so node, name and activityName are ready while children
	 * are parsed.
	 */
	public void setNodeName(String nodeName, Node node) {
		this.node = node;
		readName(node);
		this.activityName = nodeName;
	}

	/**
	 * Expects a Boolean, as returned by a boolean XPath expression; any other type throws
	 * ClassCastException and null throws NullPointerException.
	 */
	protected boolean getBoolean(Object object){
		return ((Boolean) object).booleanValue();
	}

	protected BpelProcessContext getBpelProcessContext(){
		return getBpelExecutionContext().getBpelProcessContext();
	}

	public void setBpelProcessContext(BpelProcessContext bpelProcessContext){
		getBpelExecutionContext().setBpelProcessContext(bpelProcessContext);
	}

	public boolean isBpelProcessInstance(){
		return (this instanceof BpelProcess);
	}

	/**
	 * Any failure here, including a missing pool name, a missing default pool or a rejected
	 * submission, goes to onException and is not thrown, so accept returns normally.
	 */
	protected void startPool(){
		try{
			BpelProcessManager processManager = getBpelExecutionContext().getBpelProcessManager();
			// A UserThreadBpelProcessManager picks a named pool from the context's custom pool
			// name, while any other manager uses its single default pool.
			if(processManager instanceof UserThreadBpelProcessManager){ //custom threadpool
				String threadPoolName = getBpelExecutionContext().getCustomThreadPoolName();
				if(StringUtils.isNotEmpty(threadPoolName)){
					((UserThreadBpelProcessManager)processManager).getThreadPool(threadPoolName).execute(this);
				}else
					throw new BpelException(ErrorMessages.format(ErrorKey.NO_THREADPOOL_NAME, null));

			}else{ //default threadpool
				ThreadPoolExecutor threadPool = getBpelExecutionContext().getBpelProcessManager().getThreadPool();
				if(threadPool != null)
					threadPool.execute(this);
				else
					throw new BpelException(ErrorMessages.format(ErrorKey.NO_DEFAULT_THREADPOOL, null));
			}
		}catch (Exception ex) {
			onException(this, ex);
		}	
	}

	/**
	 * Only works after run has stored the executing thread; before that getCurrentThread returns
	 * null.
	 */
	protected void interrupt(){
		getCurrentThread().interrupt();
	}




	/**
	 * The terminate check comes first, so activities reached after a failure fire no events. The
	 * visitor is stored before dispatch because run reads it from the field, possibly on a pool
	 * thread. For parallel activities onStart fires on the caller's thread before the pool runs
	 * the body.
	 */
	public void accept(BpelVisitor bpelVisitor){
		if(logger.isDebugEnabled())
			logger.debug(new StringBuilder("accept ").append(this).toString());
		if(getBpelExecutionContext().isTerminate())
			return;

		setBpelVisitor(bpelVisitor);
		onStart(this);				
		if(isParallel())
			startPool();
		else
			run();		
	}	
	
	/**
	 * Becomes true once run starts, and run never clears it.
	 */
	protected boolean isExecuted() {		
		if(getCurrentThread() != null)
			return true;
		return false;
	}
	
	/**
	 * Renames the executing thread, for example thread id 42 becomes "THREAD-ID=42"; on pool
	 * threads the new name stays after the task ends.
	 */
	public void run(){

		Thread.currentThread().setName(new StringBuilder("THREAD-ID=").append(Thread.currentThread().getId()).toString());
		setCurrentThread(Thread.currentThread());
		// onEnd fires only when visit returns normally. Any Exception goes to onException instead,
		// while an Error is not caught here.
		try{
			bpelVisitor.visit(this);
			onEnd(this);
		}catch(Exception ex){
			onException(this, ex);
		}
	}

	/**
	 * Marks the activity's own process failed and terminated, then climbs through each enclosing
	 * process. Example: process P3 sits under non-parallel A2 in P2, and A2 sits under parallel A1
	 * in P1. P3 and P2 are marked, then the walk stops at A1 and P1 is left untouched.
	 */
	protected void markProcessAsFailure(Activity activity){
		activity.getBpelProcess().setProcessSucceess(false);
		activity.getBpelExecutionContext().setTerminate(true);
		Activity parentActivity = activity.getBpelProcess().getParent();
		while(parentActivity != null && !parentActivity.isParallel()){
			//until bpelProcess instance(very near)
			parentActivity.getBpelProcess().setProcessSucceess(false);
			parentActivity.getBpelExecutionContext().setTerminate(true);
			parentActivity = parentActivity.getBpelProcess().getParent();
		}
	}

	/**
	 * Each listener gets its own try block, so one failing listener neither stops the rest nor
	 * reaches the caller. Because parents are registered as listeners, calling this on a child
	 * runs the parent's onStart, which notifies the parent's own listeners, and so on up to the
	 * root.
	 */
	public void onStart(Activity activity){
		Iterator<BpelActivityListener> iter = bpelActivityListeners.iterator();
		while(iter.hasNext()){
			BpelActivityListener listener = iter.next();
			try{
				listener.onStart(activity);				
			}catch(Exception ex){
				notificationErrorLogging("start", ex);
			}
		}
	}
	
	/**
	 * Logs the full stack trace, because the exception is swallowed by the caller.
	 */
	protected void notificationErrorLogging(String event, Exception ex){
		String error = ErrorUtils.getErrorStack(ex);
		logger.error(ErrorMessages.format(ErrorKey.EVENT_NOTIFICATION_ERROR, 
				new Object[]{event, error}));
	}

	public void onEnd(Activity activity){
		Iterator<BpelActivityListener> iter = bpelActivityListeners.iterator();
		while(iter.hasNext()){
			BpelActivityListener listener = iter.next();
			try{
				listener.onEnd(activity);
			}catch(Exception ex){
				notificationErrorLogging("end", ex);
			}
		}
	}

	/**
	 * Same per-listener isolation and upward forwarding as onStart.
	 */
	public void onTimeout(Activity activity){
		Iterator<BpelActivityListener> iter = bpelActivityListeners.iterator();
		while(iter.hasNext()){
			BpelActivityListener listener = iter.next();
			try{
				listener.onTimeout(activity);
			}catch(Exception ex){
				notificationErrorLogging("timeout", ex);
			}
		}
	}

	/**
	 * Same per-listener isolation and upward forwarding as onStart.
	 */
	public void onInterrupt(Activity activity){
		Iterator<BpelActivityListener> iter = bpelActivityListeners.iterator();
		while(iter.hasNext()){
			BpelActivityListener listener = iter.next();
			try{
				listener.onInterrupt(activity);				
			}catch(Exception ex){
				notificationErrorLogging("interrupt", ex);
			}
		}
	}

	/**
	 * An exception reported at a leaf reaches every ancestor's listeners through the same
	 * forwarding chain.
	 */
	public void onException(Activity activity, Exception exception){
		Iterator<BpelActivityListener> iter = bpelActivityListeners.iterator();
		while(iter.hasNext()){
			BpelActivityListener listener = iter.next();
			try{
				listener.onException(activity, exception);
			}catch(Exception ex){
				notificationErrorLogging("exception", ex);
			}
		}
	}

	/**
	 * Uses getBpelProcess, so it needs a context whose process is set; accept's debug log calls
	 * it.
	 */
	public String toString(){
		return new StringBuilder().append(getBpelProcess()).append("~").
				append(getActivityName()).append("@").append(getId()).toString();
	}

	public String getOriginatorBpelProcessName(){
		return getOriginatorBpelProcess().getName();
	}

	/**
	 * The first call generates and keeps a time-based id, and later calls return the same value
	 * until setProcId replaces it.
	 */
	public String getProcId(){
		return procId == null ? (procId = timekeyProcId()) : procId;
	}

	public void setProcId(String procId){
		this.procId = procId;
	}

	/**
	 * A variable attribute makes a variable input whose type attribute is optional. Otherwise the
	 * constant attribute must exist and the type must be non-empty, since the constant is
	 * converted by that type. Duplicates are detected by InputData equality and rejected.
	 */
	protected void addInputs(Node node){
		String variableName = getAttrValueIgnoreExceptionNullReturn(node, "variable");
		InputData inputData = null;

		if(StringUtils.isNotEmpty(variableName)){
			String typeName = getAttrValueIgnoreExceptionNullReturn(node, "type");
			inputData = new InputData(variableName, typeName, true, node, "type");
		}else{
			String constant = getAttribute(node, "constant");
			String constantType = getAttrValueWithNullException(node, "type"); 
			inputData = new InputData(constant, constantType, false, node, "constant");
		}
		if(inputs.contains(inputData))
			throw new BpelException(ErrorMessages.format(ErrorKey.DUPLICATE_INPUT, variableName));
		inputs.add(inputData);
	}

	/**
	 * reads the <input .../> children
	 * @return the variable of the <output variable="..."/> child, or null
	 */
	protected String readInputsAndOutput(Node node){
		// Children that are neither input nor output are ignored, and if several outputs appear
		// the last one wins. An output without a variable attribute throws from getAttribute.
		String output = null;
		NodeList list = node.getChildNodes();
		for(int i = 0; i < list.getLength(); i++){
			Node child = list.item(i);
			if(TAG_INPUT.equals(child.getNodeName()))
				addInputs(child);
			else if(TAG_OUTPUT.equals(child.getNodeName()))
				output = getAttribute(child, TAG_VARIABLE);
		}
		return output;
	}

	/**
	 * @return the classes of the inputs: an input's type, else its variable's declared class
	 */
	protected Class<?>[] getInputTypes(){
		// Indexes match getInputValues and the order in which addInputs read the inputs. An input
		// without an explicit type falls back to the class declared for its variable.
		Class<?>[] types = new Class<?>[inputs.size()];
		for(int i = 0; i < types.length; i++){
			InputData inputData = inputs.get(i);
			types[i] = inputData.getType() != null ? inputData.getType()
					: getBpelExecutionContext().getVariableData().getClazz(inputData.getInput());
		}
		return types;
	}

	/**
	 * @return the values of the inputs: a variable's value, else the constant as a value of its type
	 */
	protected Object[] getInputValues(){
		Object[] values = new Object[inputs.size()];
		for(int i = 0; i < values.length; i++){
			InputData inputData = inputs.get(i);
			// Constants are converted from their text on every call rather than cached.
			values[i] = inputData.isVariable() ? getVariable(inputData.getInput())
					: POJOType.getValue(inputData.getType(), inputData.getInput());
		}
		return values;
	}

	/**
	 * sets the output variable, if any, to the value converted to the variable's declared class
	 */
	protected void setOutputVariable(String output, Object value){
		// A null output is skipped, so activities without an output element can call this without
		// a check.
		if(output != null)
			setVariable(output, POJOType.getPrimitiveValueAs(value, getBpelExecutionContext().getVariableData().getClazz(output)));
	}

	protected Object getValueFromNode(Node node, String vname, Class<?> clazz){
		// Any class that is neither primitive nor String yields null without reading the node.
		if(!POJOType.isPrimitiveOrString(clazz))
			return null;
		// Text is trimmed only for non-String targets: " 42 " becomes 42 for Integer, but keeps
		// its spaces for String.
		String value = getTextValue(node);			
		if(value != null && !clazz.equals(String.class))
			value = value.trim(); 
		return POJOType.getValue(clazz, value);  
	}

	public Object xpathQuery(String condition) {
		BpelExpression bpelExpression = null;
		try{
			// Compiled XPath objects are cached in the process manager keyed by the expression
			// text, so each distinct expression is parsed once and then reused.
			XPath xpath = getBpelProcessManager().getXPath(condition);
			if(xpath == null){
				xpath = new DOMXPath(condition);
				getBpelProcessManager().addXPath(condition, xpath);
			}
			bpelExpression = getBpelExecutionContext().getBpelExpression();
			Object object;
			synchronized(bpelExpression){ // its function context serves every process and thread
				bpelExpression.setBpelExecutionContext(getBpelExecutionContext());
				((XPathFunctionContext)bpelExpression.getFunctionContext()).registerFunction(null, BpelExpression.EXPRESSION_GET_PROCID, new GetProcId());
				((XPathFunctionContext)bpelExpression.getFunctionContext()).registerFunction(null, BpelExpression.EXPRESSION_GET_SEQUENCE, new GetSequence());
				xpath.setFunctionContext(bpelExpression.getFunctionContext());
				// Evaluated with a null context node, so expressions work from the functions and
				// variables in the function context rather than from a document position.
				object = xpath.selectNodes(null); //context
			}

			// A single-item result is unwrapped to the bare value, while other results are
			// returned as they are; null therefore means either an empty singleton or a failure
			// already reported through onException.
			if(object instanceof SingletonList){
				List<?> list = (List<?>) object;
				if(list.size() == 0)
					return null;
				return list.get(0);
			}else
				return object;
		}catch(FunctionCallException ex){
			Throwable nestedEx = ex.getNestedException();
			if(nestedEx == null)
				nestedEx = ex;
			onException(this, new BpelException(ErrorMessages.format(ErrorKey.EXCEPTION_IN_FUNCTION,
					new Object[]{condition, nestedEx}), nestedEx));
			return null;
		}catch(Exception ex){
			onException(this, new BpelException(ErrorMessages.format(ErrorKey.INVALID_EXPRESSION, 
					new Object[]{condition, ex}), ex));
			return null;
		}finally{
			// Runs on success and failure alike, so the shared expression never keeps this
			// activity's context after the query.
			if(bpelExpression != null)
				bpelExpression.unsetBpelExecutionContext();        	
		}			
	}

	/**
	 * A non-static inner class, so each instance answers with the procId of the activity that
	 * registered it; XPath arguments are ignored.
	 */
	private class GetProcId implements Function {
		//Context Xpath context,List args list of args
		public Object call(Context context, List args) throws FunctionCallException {
			return getProcId();
		}
	}

	/**
	 * Like GetProcId, but it returns this activity's sequence number.
	 */
	private class GetSequence implements Function {
		//Context Xpath context,List args list of args
		public Object call(Context context, List args) throws FunctionCallException {
			return getSequence();
		}
	}

	protected ObjectName objectName() throws MalformedObjectNameException {
		return null;
	}

	public void setBpelExecutionContext(BpelExecutionContext bpelExecutionContext) {
		this.bpelExecutionContext = bpelExecutionContext;
	}	

	/**
	 * For each element child, creates the matching activity, registers this as its listener, reads
	 * it recursively and adds the result to children. Text nodes, comments and unknown tags are
	 * skipped. A child read that returns null makes this return null at once, with earlier
	 * children already added. Any exception is reported through onException and also yields null.
	 */
	protected Activity appendChild(Node node) {
		try{
			NodeList childNodes = node.getChildNodes();

			synchronized(childNodes){
				for (int i = 0; i < childNodes.getLength(); ++i) {
					Node childNode = childNodes.item(i);
					if (childNode.getNodeType() == Node.ELEMENT_NODE) {
						Activity activity = newInstance(childNode, getBpelExecutionContext());
						if (activity != null) {
							activity.addBpelActivityListener(this); //add listener
							Activity childActivity = activity.read(childNode);
							if(childActivity == null)
								return null;
							children.add(childActivity);
						}
					}
				}
			}
			return this;
		}catch(Exception ex){
			onException(this, new BpelException(ErrorMessages.format(ErrorKey.READ_NODE_ERROR,
					new Object[]{"", "", ex}), ex, node));
			return null;
		}		
	}

	/**
	 * Matches the exact DOM node name, so a prefixed tag such as "bpel:assign" matches nothing and
	 * returns null. setNodeName runs before the caller's read, so the new activity sees its own
	 * node and name.
	 */
	protected Activity newInstance(Node node, BpelExecutionContext bpelExecutionContext) {
		String nodeName = node.getNodeName();
		Activity activity = null;

		if (nodeName.equals(Activity.TAG_PARTNER_LINKS))
			activity = new PartnerLinks(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_VARIABLES))
			activity = new Variables(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_ASSIGN))
			activity = new Assign(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_INVOKE))
			activity = new Invoke(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_FLOW))
			activity = new Flow(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_SEQUENCE))
			activity = new Sequence(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_EXPRESSION))
			activity = new Expression(bpelExecutionContext);
		
		else if (nodeName.equals(Activity.TAG_RECEIVE))
			activity = new Receive(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_SWITCH))
			activity = new Switch(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_REPLY))
			activity = new Reply(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_WHILE))
			activity = new While(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_WAIT))
			activity = new Wait(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_PICK))
			activity = new Pick(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_SCRIPT))
			activity = new Script(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_ON_ALARM))
			activity = new PickAlarm(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_ON_MESSAGE))
			activity = new PickMessage(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_FLOW))
			activity = new Flow(bpelExecutionContext);
		
		else if (nodeName.equals(Activity.TAG_TERMINATE))
			activity = new Terminate(bpelExecutionContext);
		
		else if (nodeName.equals(Activity.TAG_EXIT))
			activity = new Exit(bpelExecutionContext);
		
		else if (nodeName.equals(Activity.TAG_THROW))
			activity = new Throw(bpelExecutionContext);
		
		else if (nodeName.equals(Activity.TAG_FAULT_HANDLERS))
			activity = new FaultHandler(bpelExecutionContext);
		
		else if (nodeName.equals(Activity.TAG_LOCALFAULT_HANDLERS))
			activity = new LocalFaultHandler(bpelExecutionContext);
		
		else if (nodeName.equals(Activity.TAG_EVENT_HANDLERS))
			activity = new EventHandlers(bpelExecutionContext);
		
		else if (nodeName.equals(Activity.TAG_EMPTY))
			activity = new Empty(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_CASE))
			activity = new Case(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_OTHERWISE))
			activity = new Otherwise(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_CATCH))
			activity = new Catch(bpelExecutionContext);

		else if (nodeName.equals(Activity.TAG_CATCH_ALL))
			activity = new CatchAll(getBpelExecutionContext());	

		if(activity != null)
			activity.setNodeName(nodeName, node);
		return activity;
	}

	/**
	 * The namespace bound to xmlns declarations by the XML Namespaces rules, used to look up
	 * "xmlns:prefix" attributes.
	 */
	private static String NS_URI_XMLNS = "http://www.w3.org/2000/xmlns/";

	/**
	 * Any failure, including a missing attribute, becomes a BpelException that names the attribute
	 * and the node.
	 */
	protected QName getAttrQName(Node node, String attr){
		try{
			String val = node.getAttributes().getNamedItem(attr).getNodeValue();
			return getQName(val, node);
		}catch(Exception ex){
			throw new BpelException(new StringBuilder("can't find attribute ").append(attr).
				append(ConstUtils.NEWLINE).append(node).append(ConstUtils.NEWLINE).toString(), node);
		}
	}

	/**
	 * "tns:Order" splits into prefix "tns" and local part "Order", and the prefix is resolved
	 * against the ancestors of contextNode. An unprefixed name gets the empty namespace without
	 * consulting a default xmlns. An unresolved prefix returns null, which QName stores as the
	 * empty namespace.
	 */
	protected QName getQName(String prefixPlusName, Node contextNode) {		
		String localPart;
		String namespaceURI;

		final int index = prefixPlusName.indexOf(':');
		if (index == -1) {
			localPart = prefixPlusName;
			namespaceURI = "";

		} else {
			localPart = prefixPlusName.substring(index + 1);
			String prefix = prefixPlusName.substring(0, index);
			namespaceURI = getNamespaceURIFromPrefix(contextNode, prefix);
		}
		return new QName(namespaceURI, localPart);
	}

	/**
	 * Finds the element to start from: an attribute's owner, the element itself, or another node's
	 * parent. It then checks each ancestor element for an xmlns:prefix declaration, so the nearest
	 * declaration wins, and returns null after the document root.
	 */
	protected String getNamespaceURIFromPrefix(Node context, String prefix){
		int nodeType = context.getNodeType();
		Node tempNode = null;
		switch (nodeType) {
		case Node.ATTRIBUTE_NODE : {
			tempNode = ((Attr) context).getOwnerElement();
			break;
		}
		case Node.ELEMENT_NODE : {
			tempNode = context;
			break;
		}
		default : {
			tempNode = context.getParentNode();
		}
		}
		Element tempEl;
		while (tempNode != null && tempNode.getNodeType() == Node.ELEMENT_NODE) {
			tempEl = (Element) tempNode;
			String namespaceURI = (prefix == null)?
					getAttribute(tempEl, "xmlns")
			:getAttributeNS(tempEl, NS_URI_XMLNS, prefix);
			if (namespaceURI != null) {
				return namespaceURI;
			}
			tempNode = tempEl.getParentNode();
		}
		return null;
	}

	protected Object getVariable(String variableName){
		return getBpelExecutionContext().getVariableData().getValue(variableName);
	}

	protected void setVariable(String variableName, Object variable){
		getBpelExecutionContext().getVariableData().setValue(variableName, variable);
	}

	/**
	 * Throws when the attribute is absent and returns null when it is present but empty, so
	 * callers cannot tell empty from absent by the return value alone.
	 */
	protected String getAttribute(Node node, String attrName)
			throws BpelException {
		Node attr = node.getAttributes().getNamedItem(attrName);
		if (attr == null)
			throw new BpelException(ErrorMessages.format(ErrorKey.READ_NODE_ERROR,
					new Object[]{attrName, node, ""}), (Element) node);

		String attrValue = attr.getNodeValue();
		return attrValue.length() == 0 ? null : attrValue;
	}	

	protected String getAttributeNS(Element el, String namespaceURI,
			String localPart) {
		Attr attr = el.getAttributeNodeNS(namespaceURI, localPart);
		return (attr == null) ?null : attr.getValue();
	}

	/**
	 * A childless element yields null rather than "", which getValueFromNode passes straight to
	 * the type conversion.
	 */
	protected String getTextValue(Node node){
		if(!node.hasChildNodes())
			return null;
		return DomUtils.getTextValue(node);
	}

	public Activity getParent(){
		return parent;
	}

	public void setParent(Activity parent){
		this.parent = parent;
	}

	public void setFaultActivity(Activity faultActivity){
		this.faultActivity = faultActivity;
	}

	public Activity getFaultActivity(){
		return faultActivity;
	}

	public void setFaultActivities(Queue<Activity> faultActivities){
		this.faultActivities = faultActivities;
	}

	public Queue<Activity> getFaultActivities(){
		return faultActivities;
	}

	public Activity getChild(){
		return child;
	}

	public void setChild(Activity child){
		this.child = child;
	}

	/**
	 * Package-private so that addBpelActivityListener and classes in this package share the same
	 * list.
	 */
	List<BpelActivityListener> getBpelActivityListeners(){
		return bpelActivityListeners;
	}

	protected BpelVisitor getBpelVisitor(){
		return bpelVisitor;
	}

	protected void setBpelVisitor(BpelVisitor bpelVisitor){
		this.bpelVisitor = bpelVisitor;
	}

	protected Thread getCurrentThread(){
		return currentThread;
	}

	protected void setCurrentThread(Thread currentThread){
		this.currentThread = currentThread;
	}

	public boolean isParallel(){
		return parallel;
	}

	protected void setParallel(boolean parallel){
		this.parallel = parallel;
	}

	public List<InputData> getInputs(){
		return inputs;
	}

	public void setInputs(List<InputData> inputs){
		this.inputs = inputs;
	}

	public String getRunningType(){
		return runningType;
	}

	public void setRunningType(String runningType){
		this.runningType = runningType;
	}

	public Throwable getThrowable(){
		return throwable;
	}

	public void setThrowable(Throwable throwable){
		this.throwable = throwable;
	}

	public String getBpelRepositoryName(){
		return getBpelExecutionContext().getBpelRepositoryName();
	}

	public String getBpelProcessManagerName(){
		return getBpelExecutionContext().getBpelProcessManagerName();
	}

	public String getQueryName(){
		return null;
	}

	public Node getNode(){
		return node;
	}

	/**
	 * Tag names are compared with the DOM node name or attribute name exactly as spelled;
	 * transient has no effect on static fields.
	 */
	public static final transient String TAG_ASSIGN = "assign";
	public static final transient String TAG_EMPTY = "empty";
	public static final transient String TAG_FLOW = "flow";
	public static final transient String TAG_INVOKE = "invoke";
	public static final transient String TAG_PICK = "pick";
	public static final transient String TAG_REPLY = "reply";
	public static final transient String TAG_RECEIVE = "receive";
	public static final transient String TAG_SEQUENCE = "sequence";
	public static final transient String TAG_SWITCH = "switch";
	public static final transient String TAG_TERMINATE = "terminate";
	public static final transient String TAG_EXIT = "exit";
	public static final transient String TAG_THROW = "throw";
	public static final transient String TAG_WAIT = "wait";
	public static final transient String TAG_WHILE = "while";
	//ext part
	public static final transient String TAG_EXT_CONTINUE_AFTER_HANDLINGFAULT = "continueAfterHandlingFault";	
	public static final transient String TAG_EXT_CONTINUE_OTHERTHREADS_ON_EX = "continueOtherThreadsOnEx";
	public static final transient String TAG_EXT_BREAK = "break";
	public static final transient String TAG_EXT_FOREACH = "forEach";
	//ext part

	public static final transient String TAG_SCRIPT = "script";

	//header
	public static final transient String TAG_PROCESS = "process";      
	public static final transient String TAG_TARGET_NAMESPACE = "targetNamespace";
	public static final transient String TAG_QUERY_LANGUAGE = "queryLanguage";
	public static final transient String TAG_EXPRESSION_LANGUAGE = "expressionLanguage";
	public static final transient String TAG_SUPPRESS_JOIN_FAILURE = "suppressJoinFailure";
	public static final transient String TAG_ENABLE_INSTANCE_COMPENSATION = "enableInstanceCompensation";
	public static final transient String TAG_ABSTRACT_PROCESS = "abstractProcess";


	//tag inside process
	public static final transient String TAG_PARTNER_LINK = "partnerLink";
	public static final transient String TAG_PARTNER_LINK_TYPE = "partnerLinkType";
	public static final transient String TAG_MY_ROLE = "myRole";
	public static final transient String TAG_PARTNER_ROLE = "partnerRole";
	public static final transient String TAG_PARTNERS = "partners";
	public static final transient String TAG_PARTNER = "partner";
	public static final transient String TAG_VARIABLE = "variable";
	public static final transient String TAG_MESSAGE_TYPE = "messageType";
	public static final transient String TAG_CONSTANT = "constant";
	public static final transient String TAG_TYPE = "type";
	public static final transient String TAG_COLLECTION = "collection";
	public static final transient String TAG_ELEMENT = "element";	
	public static final transient String TAG_INDEX = "index";
	public static final transient String TAG_KEY = "key";

	public static final transient String TAG_CORRELATION = "correlation";
	public static final transient String TAG_SNIPPET = "snippet";

	//correlations
	public static final transient String TAG_CORRELATIONS = "correlations";
	public static final transient String TAG_CORRELATION_SETS = "correlationSets";	
	public static final transient String TAG_CORRELATION_SET = "correlationSet";

	public static final transient String TAG_FAULT_HANDLERS = "faultHandlers";
	public static final transient String TAG_LOCALFAULT_HANDLERS = "localFaultHandlers"; //ext
	public static final transient String TAG_EVENT_HANDLERS = "eventHandlers";
	public static final transient String TAG_VARIABLES = "variables";
	public static final transient String TAG_PARTNER_LINKS = "partnerLinks";
	public static final transient String TAG_PROPERTIES = "properties";

	public static final transient String TAG_ON_MESSAGE = "onMessage";
	public static final transient String TAG_ON_ALARM = "onAlarm";
	public static final transient String TAG_FAULT_VARIABLE = "faultVariable";
	public static final transient String TAG_FAULT_NAME = "faultName";
	public static final transient String TAG_FAULT = "fault";
	public static final transient String TAG_MODEL_VERSION = "modelVersion";
	public static final transient String TAG_SET = "set";

	public static final transient String TAG_INITIATE = "initiate";
	public static final transient String TAG_PATTERN = "pattern";
	public static final transient String TAG_CREATE_INSTANCE = "createInstance";

	//inside variables
	public static final transient String TAG_VARIABLE_ACCESS_SERIALIZABLE = "variableAccessSerializable";

	//fault handlers
	public static final transient String TAG_CATCH = "catch";
	public static final transient String TAG_CATCH_ALL = "catchAll";

	public static final transient String TAG_COMPENSATION_HANDLER = "compensationHandler";

	//inside invoke, reply
	public static final transient String TAG_INPUT = "input";
	public static final transient String TAG_INPUT_VARIABLE = "inputVariable";
	public static final transient String TAG_OUTPUT = "output";
	public static final transient String TAG_OUTPUT_VARIABLE = "outputVariable";

	//inside switch
	public static final transient String TAG_CASE = "case";
	public static final transient String TAG_OTHERWISE = "otherwise";

	//inside while
	public static final transient String TAG_CONDITION = "condition";

	//inside forEach(bpel 2.0)
	public static final transient String TAG_FOR = "for";
	public static final transient String TAG_UNTIL = "until";
	public static final transient String TAG_FOREACH_COUNTERNAME = "counterName";
	public static final transient String TAG_FOREACH_PARALLEL = "parallel";
	public static final transient String TAG_FOREACH_STARTCOUNTER = "startCounterValue";
	public static final transient String TAG_FOREACH_FINALCOUNTER = "finalCounterValue";

	public static final transient String TAG_LINK_NAME = "linkName";

	public static final transient String TAG_COPY = "copy";
	public static final transient String TAG_TARGET = "target";
	public static final transient String TAG_SOURCE = "source";
	public static final transient String TAG_TRANSITION_CONDITION = "transitionCondition";
	public static final transient String TAG_FROM = "from";
	public static final transient String TAG_TO = "to";

	public static final transient String TAG_PART = "part";
	public static final transient String TAG_QUERY = "query";
	public static final transient String TAG_ENDPOINT_REFERENCE = "endpointReference";
	public static final transient String TAG_PROPERTY = "property";
	public static final transient String TAG_EXPRESSION = "expression";
	public static final transient String TAG_FUNCTION = "function";
	public static final transient String TAG_OPAQUE = "opaque";

	//activities
	public static final transient String TAG_SCOPE = "scope";
	public static final transient String TAG_JOIN_CONDITION = "joinCondition";
	public static final transient String TAG_SUPPRESS_FAILURE = "suppressJoinFailure";
	public static final transient String TAG_NAME = "name";
	public static final transient String TAG_VALUE = "value";
	public static final transient String TAG_TIMEOUT = "timeout";
	public static final transient String TAG_COMPENSATE = "compensate";
	public static final transient String TAG_LINKS = "links";
	public static final transient String TAG_LINK = "link";

	public static final transient String TAG_PORT_TYPE = "portType";
	public static final transient String TAG_OPERATION = "operation";
	public static final transient String TAG_IGNORE_THROW = "ignoreThrow";
	public static final transient String TAG_INVOKE_FORK = "fork";
	public static final transient String TAG_IGNORE_TIMEOUT = "ignoreTimeout";

	/**
	 * Upper bound for activity ids in countupUniqueId; the counter resets to zero once it passes
	 * this value.
	 */
	public static final transient int MAX_VALUE_NO = 99999999;
}
