/*
 * Holds the state of one process run: request and reply messages, variable, partner and fault
 * data, the reply activity and a default correlation id. The running activity and the terminate
 * flag are keyed by Thread, so each worker thread of a run reads and writes its own entry. Only
 * the process, originator process, repository name, manager name and thread pool name are
 * serialized; readObject rebuilds the empty maps and data holders, while manager, process context,
 * expression, partner data, reply and correlation id come back null. A static ThreadLocal lets
 * code find the context on any thread that called setCurrentBpelExecutionContext.
 */
package kr.co.dormerex.nanoflow.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.dormerex.nanoflow.core.activity.Activity;
import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.core.data.FaultData;
import kr.co.dormerex.nanoflow.core.data.PartnerData;
import kr.co.dormerex.nanoflow.core.data.VariableData;
import kr.co.dormerex.nanoflow.expression.BpelExpression;

import org.apache.commons.lang.StringUtils;

public class BpelExecutionContext implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * A thread's entry stays here until removeTerminate is called for that thread.
	 */
	private transient Map<Thread, Boolean> terminate = Collections.synchronizedMap(new HashMap<Thread, Boolean>());
	/**
	 * Static, so it is shared by every context; it binds at most one context to each thread.
	 */
	private transient static ThreadLocal<BpelExecutionContext> context = new ThreadLocal<BpelExecutionContext>();

	private transient BpelProcessContext bpelProcessContext;
	private transient BpelProcessManager bpelProcessManager;
	private transient BpelExpression bpelExpression;

	private transient Object[] requests = new Object[0];
	private transient Object response;
	/**
	 * The variable holder gets a back-reference to this context.
	 */
	private transient VariableData variableData = new VariableData(this);
	private transient PartnerData partnerData;
	private transient FaultData faultData = new FaultData();

	/**
	 * A ConcurrentHashMap lets getRunningActivities iterate while other threads put; it rejects
	 * null values, so setRunningActivity(null) throws NullPointerException.
	 */
	private transient Map<Thread, Activity> runningActivity = new ConcurrentHashMap<Thread, Activity>();//<쓰레드, 최종 실행된 액티비티> 
	private transient Activity replyActivity;
	private transient boolean isReceived;
	private transient Object defaultCorrelationId;

	private BpelProcess bpelProcess;
	private BpelProcess originatorBpelProcess;
	private String bpelRepositoryName;
	private String bpelProcessManagerName;
	private String customThreadPoolName = null;

	/**
	 * Field initializers do not run on deserialization, so the transient maps and holders are
	 * recreated here after defaultReadObject restores the non-transient fields.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		terminate = Collections.synchronizedMap(new HashMap<Thread, Boolean>());
		requests = new Object[0];
		variableData = new VariableData(this);
		faultData = new FaultData();
		runningActivity = new ConcurrentHashMap<Thread, Activity>();
	}

	public Activity getRunningActivity() {
		return this.runningActivity.get(Thread.currentThread()); 
	}

	/**
	 * Builds a new list and skips activities whose name is null or empty; with entries named
	 * "invoke1" and "", only invoke1 is returned.
	 */
	public List<Activity> getRunningActivities() {
		List<Activity> runningActivities = new ArrayList<Activity>(0);
		for (Activity act: this.runningActivity.values()) {
			if (StringUtils.isNotEmpty(act.getName())) {
				runningActivities.add(act);
			}//if
		}//for
		return runningActivities;
	}

	public void setRunningActivity(Activity activity) {
		// set running activity on current thread
		this.runningActivity.put(Thread.currentThread(), activity);
	}

	/**
	 * On a thread's first call, a false entry is stored before it is read, so the result is false
	 * and an entry now exists for that thread.
	 */
	public boolean isTerminate() {
		if (!this.terminate.containsKey(Thread.currentThread())) {
			this.terminate.put(Thread.currentThread(), false);
		}
		return this.terminate.get(Thread.currentThread()); 
	}

	public void setTerminate(boolean terminate){
		this.terminate.put(Thread.currentThread(), terminate);
	}

	/**
	 * Unlike the one-argument form, this sets the flag of a given thread, not the caller's.
	 */
	public void setTerminate(Thread thread, boolean terminate){
		this.terminate.put(thread, terminate);
	}

	/**
	 * Sets the calling thread's flag to false; no other thread's entry is touched.
	 */
	public void setTerminateForMainThread() {
		this.setTerminate(false);
	}

	public void removeTerminate(Thread thread){
		this.terminate.remove(thread);
	}

	/**
	 * Returns the stored array itself; after deserialization it is an empty array.
	 */
	public Object[] getReqMessages() {
		return requests;
	}

	public void setReqMessages(Object[] objects){
		requests = objects;
	}

	public Object getRepMessage() {
		return this.response;
	}

	public void setRepMessage(Object object){
		response = object;
	}

	public VariableData getVariableData() {
		return this.variableData;
	}

	public void setPartnerData(PartnerData data) {
		this.partnerData = data;
	}

	public PartnerData getPartnerData() {
		return this.partnerData;
	}

	public FaultData getFaultData() {
		return faultData;
	}

	public void setFaultData(FaultData faultData) {
		this.faultData = faultData;
	}

	public Activity getReplyActivity() {
		return replyActivity;
	}

	public void setReplyActivity(Activity replyActivity) {
		this.replyActivity = replyActivity;
	}

	public BpelProcess getBpelProcess() {
		return bpelProcess;
	}

	public void setBpelProcess(BpelProcess bpelProcess) {
		this.bpelProcess = bpelProcess;
	}

	public BpelProcessContext getBpelProcessContext() {
		return bpelProcessContext;
	}

	public void setBpelProcessContext(BpelProcessContext bpelProcessContext) {
		this.bpelProcessContext = bpelProcessContext;
	}

	public BpelProcessManager getBpelProcessManager() {
		return bpelProcessManager;
	}

	/**
	 * Reads the manager's name at once, so a null argument throws; this keeps the serialized
	 * manager name in step.
	 */
	public void setBpelProcessManager(BpelProcessManager bpelProcessManager) {
		this.bpelProcessManager = bpelProcessManager;
		setBpelProcessManagerName(bpelProcessManager.getName());
	}

	public BpelExpression getBpelExpression() {
		return bpelExpression;
	}

	public void setBpelExpression(BpelExpression bpelExpression) {
		this.bpelExpression = bpelExpression;
	}

	public String getCustomThreadPoolName() {
		return customThreadPoolName;
	}

	public void setCustomThreadPoolName(String customThreadPoolName) {
		this.customThreadPoolName = customThreadPoolName;
	}

	public boolean isReceived() {
		return isReceived;
	}

	public void setReceived(boolean isReceived) {
		this.isReceived = isReceived;
	}

	public Object getDefaultCorrelationId() {
		return defaultCorrelationId;
	}

	/**
	 * Before replacing it, the old id is removed from the manager's reserved correlations, so a
	 * manager must be set whenever an id is present. Setting "B" over "A" removes "A" and does not
	 * add "B".
	 */
	public void setDefaultCorrelationId(Object defaultCorrelationId) {
		if (this.getDefaultCorrelationId() != null) {
			this.getBpelProcessManager().getReservedCorrelations().remove(this.getDefaultCorrelationId());
		}
		this.defaultCorrelationId = defaultCorrelationId;
	}

	public BpelProcess getOriginatorBpelProcess() {
		return originatorBpelProcess;
	}

	public void setOriginatorBpelProcess(BpelProcess originatorBpelProcess) {
		this.originatorBpelProcess = originatorBpelProcess;
	}

	public String getBpelRepositoryName() {
		return bpelRepositoryName;
	}

	public void setBpelRepositoryName(String bpelRepositoryName) {
		this.bpelRepositoryName = bpelRepositoryName;
	}

	public String getBpelProcessManagerName() {
		return bpelProcessManagerName;
	}

	public void setBpelProcessManagerName(String bpelProcessManagerName) {
		this.bpelProcessManagerName = bpelProcessManagerName;
	}

	/**
	 * Must be called on each thread before currentBpelExecutionContext returns this context there.
	 */
	public void setCurrentBpelExecutionContext() {
		context.set(this);
	}

	/**
	 * Returns null on a thread that never bound a context.
	 */
	public static BpelExecutionContext currentBpelExecutionContext() {
		return context.get();
	}
}
