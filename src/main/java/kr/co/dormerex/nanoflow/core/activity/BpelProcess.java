/*
 * Represents one process instance built from a BPEL document: it reads the document into
 * activities, walks them with a visitor, and receives the events of its own and nested activities.
 * execute stores the originator flag, the parallel flag and the request messages in the shared
 * execution context, then accept either starts a pool or calls run. onStart, onEnd and onException
 * stamp process ids and sequence numbers, build the activity history, and send failures to
 * throwFault. throwFault starts the fault handler, or marks the process failed and terminates the
 * context. The counter overrides update the repository and this process.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.data.FaultData;
import kr.co.dormerex.nanoflow.core.visitor.BpelVisitor;
import kr.co.dormerex.nanoflow.core.visitor.BpelVisitorImpl;
import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.repository.AbstractBpelRepository;
import kr.co.dormerex.nanoflow.repository.BpelRepository;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import xutil4j.common.ErrorUtils;
import xutil4j.common.ParseUtil;

public class BpelProcess extends Activity implements BpelProcessMBean {
	/**
	 * Holds finished or failed activities in event order, as filtered by addHistory; it is a
	 * copy-on-write list, so it can be iterated while other threads add to it.
	 */
	private List<Activity> activitiesHistory = new CopyOnWriteArrayList<Activity>();
	private static final long serialVersionUID = 1L;
	private boolean originator;
	private boolean fork;
	/**
	 * Next sequence number to hand out, starting at 0; getMaxSequenceNumber reads it back minus
	 * one.
	 */
	private int increment = 0;
	private QName qname;
	/**
	 * Starts true and is cleared by throwFault when a failure that runs in sequence is not
	 * recovered.
	 */
	private boolean isProcessSucceess = true;

	private transient Document document;
	private transient BpelRepository bpelRepository;
	private transient BpelProcess superProcess;

	public BpelProcess(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
		// qname comes from the root element's attributes, so getName, toString and getQueryName
		// depend on setDocument having run.
		setQName();
	}

	public boolean isOriginator() {
		return originator;
	}
	
	public boolean isProcessSucceess() {
		return isProcessSucceess;
	}

	public void setProcessSucceess(boolean isProcessSucceed) {
		this.isProcessSucceess = isProcessSucceed;
	}

	public void setOriginator(boolean originator) {
		this.originator = originator;
	}

	public BpelProcess getSuperProcess() {
		return superProcess;
	}

	public void setSuperProcess(BpelProcess superProcess) {
		this.superProcess = superProcess;
	}

	@Override
	public final String getName() {
		// QName.toString gives {namespace}localName, and ParseUtil is asked for the text after the
		// closing brace.
		return ParseUtil.midAfter(getQName().toString(), "}");
	}
	
	@Override
	public final String getActivityName() {
		return "process";
	}

	@Override
	public QName getQName() {
		return qname;
	}

	@Override
	public void run() throws BpelException {
		try {
			// Renames the worker thread to THREAD-ID followed by its numeric id, for example
			// THREAD-ID=42.
			Thread.currentThread().setName(new StringBuilder("THREAD-ID=").append(Thread.currentThread().getId()).toString());
			getBpelExecutionContext().setTerminateForMainThread();
			onStart(this);
			// kill later interrupts and stops the thread stored here, so it must be the thread
			// running this process.
			super.setCurrentThread(Thread.currentThread());

			Activity activity = read(getDocument().getDocumentElement());
			// instantiatePattern을 사용할 경우  Document에 "process"라는 노드가 없으므로 이하 getBpelVisitor().visit(this);를 수행하지 않는다.
			if (activity == null) {
				return;
			}
			getBpelVisitor().visit(this);
		} catch (Exception e) {
			// Every exception goes through onException, and the finally block runs onEnd even
			// after the early return above, so each run ends with an end event.
			onException(this, e);
		} finally {
			onEnd(this);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder(getQName().toString()).append("@").append(getId()).toString();
	}

	@Override
	public void accept(BpelVisitor bpelVisitor) {
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("accept ").append(this).toString());
		// Refreshes the termination state for this thread before checking it, so an already
		// terminated context makes accept do nothing.
		getBpelExecutionContext().setTerminateForMainThread();
		if (getBpelExecutionContext().isTerminate())
			return;
		setBpelVisitor(bpelVisitor);
		// A parallel process is handed to a pool through startPool; otherwise run executes on the
		// caller's thread before accept returns.
		if (isParallel()) {
			startPool();
		} else
			run();
	}
	
	/**
	 * 
	 * @param object
	 *            단일 입력값
	 */
	public BpelProcess execute(Object object) {
		return execute(new Object[] {object});
	}
	
	/**
	 * 
	 * @param objects
	 *            Recieve activity와 Pick activity의 OnMessage("이벤트 핸들러")에서
	 *            매칭된 입력값을 받는용도로 사용
	 */
	public BpelProcess execute(Object[] objects) {
		return execute(objects, true);
	}
	
	public BpelProcess execute(Object object, String customThreadPoolName) {
		// The pool name is stored in the context first, and the process then always runs in
		// parallel mode.
		getBpelExecutionContext().setCustomThreadPoolName(customThreadPoolName);
		return execute(new Object[] {object}, true);
	}

	public BpelProcess execute(Object object, boolean parallel) {
		return execute(new Object[] {object}, parallel);
	}
	
	public BpelProcess execute(Object[] objects, boolean parallel) {
		// Registers the process manager as a listener before running; every overload above ends
		// here, which makes this instance its own originator.
		addBpelActivityListenerToBpelProcessManager();
		return execute(objects, parallel, true, this);
	}

	/**
	 * This overload can be called directly for nested processes: with originator false, the given
	 * originatorBpelProcess is recorded in the context instead of this instance.
	 */
	public BpelProcess execute(Object[] objects, boolean parallel, boolean originator, BpelProcess originatorBpelProcess) {
		setOriginator(originator);
		super.setParallel(parallel);
		getBpelExecutionContext().setReqMessages(objects);
		getBpelExecutionContext().setOriginatorBpelProcess(originator ? this : originatorBpelProcess);
		
		// Uses a fresh visitor for each execution; in parallel mode the returned process may still
		// be running.
		accept(new BpelVisitorImpl());
		
		return this;
	}

	private void addBpelActivityListenerToBpelProcessManager() {
		addBpelActivityListener(getBpelProcessManager());
	}

	/**
	 * Builds a process with no execution context; any exception while setting the document is
	 * logged and null is returned, so callers must check for null.
	 */
	public static BpelProcess newInstance(Document document) {
		try {
			BpelProcess process = new BpelProcess(null);
			process.setDocument(document);
			return process;
		}
		catch (Exception e) {
			logger.error(ErrorUtils.getErrorStack(e));
			return null;
		}
	}
	
	private void setQName() {
		Node node = getDocument().getDocumentElement();
		this.qname = new QName(getAttribute(node, "targetNamespace"), getAttribute(node, "name"));
	}
	
	public Object getReplyMessage() {
		return getBpelExecutionContext().getRepMessage();
	}
	
	/**
	 * Used only by kill: removes the process from the manager's running map by its id and
	 * unregisters its MBean.
	 */
	private void removeResourceInKill() {
		getBpelProcessManager().getRunningBpelProcesses().remove(getId());
		//remove jmx
		getBpelProcessManager().unregisterMBean(this);
	}
	
	private void procIdSettingInEvent(Activity activity) {
		activity.setProcId(getProcId());
	}
	
	/**
	 * Marks the activity onEnd. Outside fault handling, this process's own activities are always
	 * recorded, while activities of nested processes are recorded only if they never met a
	 * parallel branch. During fault handling, a parallel fault activity of this process is
	 * recorded through addHistoryToFaultProcess. In every other case the entry is added only when
	 * neither the fault activity nor the enclosing invoke is parallel.
	 */
	private void addHistory(Activity activity) {
		activity.setRunningType("onEnd");
		if (!activity.faultHandling()) {
			if (this.equals(activity.getBpelProcess())) {
				getActivitiesHistory().add(activity);
			} else {
				if (!activity.metParallel())
					getActivitiesHistory().add(activity);
			}
		} else {  // faultHandling인 경우
			Activity faultActivity = activity.getFaultActivity();
			Activity currentInvoke = getCurrentInvoke(activity);  
			if (faultActivity.metParallel() && this.equals(activity.getBpelProcess())) {  // fault handler 모두 invoke를 default혹은 custom으로 실행후 종료하는 경우
				addHistoryToFaultProcess(activity);				
			} else {
				if (!faultActivity.metParallel() && !currentInvoke.isParallel())
					getActivitiesHistory().add(activity);
			}
		}
	}
	
	/**
	 * Failures of this process's own activities are always recorded as onException; for nested
	 * processes only non-parallel failures are recorded, and their throwable is also copied onto
	 * this process.
	 */
	private void addHistory(Activity activity, Exception e) {
		if (this.equals(activity.getBpelProcess())) {
			activity.setRunningType("onException");
			getActivitiesHistory().add(activity);
		} else {
			if (!activity.metParallel()) {
				setThrowable(activity.getThrowable());
				getActivitiesHistory().add(activity);
			}	
		}
	}
	
	/**
	 * Climbs parent links starting from the fault activity's process. At the first parallel
	 * ancestor it appends the activity to the history of the process that owns the step just below
	 * that ancestor. If no ancestor is parallel, nothing is recorded.
	 */
	private void addHistoryToFaultProcess(Activity activity) {
		Activity faultActivity = activity.getFaultActivity();
		Activity current = faultActivity.getBpelProcess().getParent();
		while (current != null) {
			if (current.isParallel()) {
				faultActivity.getBpelProcess().getActivitiesHistory().add(activity);
				break;
			} else {
				faultActivity = current;
				current = current.getParent();
			}
		}
	}

	/**
	 * @see Activity#onStart(Activity)
	 */
	@Override
	public final void onStart(Activity activity) {
		activity.nowStart();
		// True when the event's context process is the originator and is this instance, or is not
		// the originator and is a different instance; only then does this process stamp its proc
		// id and the next sequence number.
		if ((activity.getBpelExecutionContext().getBpelProcess().isOriginator() && this.equals(activity.getBpelExecutionContext().getBpelProcess()))
				|| (!activity.getBpelExecutionContext().getBpelProcess().isOriginator() && !this.equals(activity.getBpelExecutionContext().getBpelProcess()))) {
			procIdSettingInEvent(activity);
			activity.setSequence(increment++);	
		}
		// Marks the activity as running in its context before super.onStart notifies listeners.
		activity.getBpelExecutionContext().setRunningActivity(activity);
		super.onStart(activity);
	}

	@Override
	public final void onEnd(Activity activity) {
		activity.nowEnd();
		// When the process instance itself ends, its default correlation id is released from the
		// manager's reserved correlations.
		if (activity.isBpelProcessInstance() && getBpelExecutionContext().getDefaultCorrelationId() != null) {
			getBpelProcessManager().getReservedCorrelations().remove(getBpelExecutionContext().getDefaultCorrelationId());
		}
		addHistory(activity);
		super.onEnd(activity);
	}
	/**
	 * @param e
	 *            command 명령어가 무슨 예외로 실패했는지 상세하게 파악할 수 있는 예외
	 * @throws BpelException
	 * @see Activity#onException(Activity, Exception)
	 */
	@Override
	public final void onException(Activity activity, Exception e) throws BpelException {
		if (this.equals(activity.getBpelProcess())) {
			// Only activities of this process set the exception flags, on the activity and on this
			// process.
			activity.exceptionOccurred = true;
			this.exceptionOccurred = true;
			activity.setThrowable(e);
		}
		if (!activity.metParallel()) 
			activity.getBpelProcess().setThrowable(e); 
		// Uses the same originator test as onStart.
		if ((activity.getBpelExecutionContext().getBpelProcess().isOriginator() && this.equals(activity.getBpelExecutionContext().getBpelProcess()))
				|| (!activity.getBpelExecutionContext().getBpelProcess().isOriginator() && !this.equals(activity.getBpelExecutionContext().getBpelProcess()))) {
			procIdSettingInEvent(activity);  // originator가 서브 프로세스인 경우도 있음 pick
		}
		// An activity that got no sequence number in onStart still carries -1, so it takes the
		// next number here.
		if (activity.getSequence() == -1)
			activity.setSequence(increment++);
		
		// Other causes are wrapped, with e.toString() as the message.
		BpelException be = (e instanceof BpelException) ? (BpelException) e : new BpelException(e.toString(), e);
		// throwFault runs before the history is written, and an activity whose fault was already
		// handled skips it.
		if (!activity.faultHandled())  // 여기서 만약 fault handler가 없거나 fault handler에서 exception 발생하면 terminate 가능성있음
			throwFault(activity, e);
		addHistory(activity, e);
		if (activity.faultHandled()) {
			// A Throw whose fault was handled and which reports no exception of its own returns
			// here without notifying listeners.
			if (activity instanceof Throw && !((Throw) activity).exceptionOccurred())  // fault도 정상적으로 처리했고 thorw만 exception발생
				return;
		}
		
		// Listeners are notified unless this is the originator and the failure is a receive
		// timeout.
		if (!isOriginator() || !be.isReceiveTimeoutException())
			super.onException(activity, be);
	}
	
	@Override
	public final void onTimeout(Activity activity) {
		if ((activity.getBpelExecutionContext().getBpelProcess().isOriginator() && this.equals(activity.getBpelExecutionContext().getBpelProcess()))
				|| (!activity.getBpelExecutionContext().getBpelProcess().isOriginator() && !this.equals(activity.getBpelExecutionContext().getBpelProcess()))) {
			procIdSettingInEvent(activity);
		}
		// Calls the base counter directly, not this class's override below, so the repository's
		// timeout count is not changed here.
		super.incrementTimeoutBpelProcessSize();
		super.onTimeout(activity);
	}
	
	@Override
	public String getRunningActivity() {
		List<Activity> runningActivities = getBpelExecutionContext().getRunningActivities();
		// Returns the name of the first running activity in the context, or an empty string when
		// none is running.
		return runningActivities.size() == 0 ? "" : runningActivities.get(0).getName();
	}
	
	@Override
	public void kill() throws InterruptedException {
		logger.warn("BpelProcess will be killed forcily by JMX");
		// Lowers the priority, interrupts and then stops the thread recorded by run; join blocks
		// the JMX caller until that thread has died, and only then are the manager's resources
		// released.
		super.getCurrentThread().setPriority(Thread.MIN_PRIORITY);
		super.getCurrentThread().interrupt();
		super.getCurrentThread().stop();
		super.getCurrentThread().join();
		logger.warn("BpelProcess was killed by JMX");
		removeResourceInKill();
	}
	
	@Override
	public void unregister() {
		getBpelProcessManager().unregisterMBean(this);
	}
	
	int getIncrement() {
		return increment;
	}
	
	public int getMaxSequenceNumber() {
		// Reads the originator's counter; for example, after sequences 0 to 4 were handed out the
		// counter is 5, so this returns 4, and it returns -1 if none were handed out.
		return getOriginatorBpelProcess().getIncrement() - 1;
	}

	public BpelRepository getBpelRepository() {
		return bpelRepository;
	}

	public void setBpelRepository(BpelRepository bpelRepository) {
		this.bpelRepository = bpelRepository;
	}

	public boolean isFork() {
		return fork;
	}

	void setFork(boolean fork) {
		this.fork = fork;
	}

	public List<Activity> getActivitiesHistory() {
		return activitiesHistory;
	}

	private AbstractBpelRepository getAbstractBpelRepository() {
		// Casts the repository to AbstractBpelRepository; any other implementation throws
		// ClassCastException in the counters and in getQueryName below.
		return (AbstractBpelRepository) getBpelRepository();
	}
	
	@Override
	public void decrementRunningBpelProcessSize() {
		// Each counter override first updates the repository-wide count and then this process's
		// own count.
		getAbstractBpelRepository().decrementRunningBpelProcessSize();
		super.decrementRunningBpelProcessSize();
	}

	@Override
	public void incrementExceptionBpelProcessSize() {
		getAbstractBpelRepository().incrementExceptionBpelProcessSize();
		super.incrementExceptionBpelProcessSize();
	}

	@Override
	public void incrementRunningBpelProcessSize() {
		getAbstractBpelRepository().incrementRunningBpelProcessSize();
		super.incrementRunningBpelProcessSize();
	}
	
	@Override
	public void incrementTimeoutBpelProcessSize() {
		getAbstractBpelRepository().incrementTimeoutBpelProcessSize();
		super.incrementTimeoutBpelProcessSize();
	}

	@Override
	public String getQueryName() {
		// Joins the repository's query name and this process's QName with a comma, for example
		// repoQuery,{ns}Name.
		return new StringBuilder(getAbstractBpelRepository().getQueryName()).append(",").append(getQName().toString()).toString();
	}
	
	/**
	 * Decides what a failure does to the process. If the fault handler has already failed, the
	 * context is terminated and listeners are notified. Otherwise, without a handler, a failure
	 * that runs in sequence marks the process failed and terminates the context. With a handler,
	 * the fault name, throwable and activity are passed to the handler, which is visited at once.
	 * The process still terminates if the handler did not handle the fault, or if the activity
	 * does not allow processing to continue.
	 */
	protected void throwFault(Activity activity, Exception e) {
		FaultData faultData = getBpelExecutionContext().getFaultData();
		FaultHandler faultHandler = faultData.getFaultHandler();
		if (faultHandler != null && faultHandler.exceptionInFaultHandler()) {  // fault handler에서 추가적으로 exception발생하는 경우
			getBpelExecutionContext().setTerminate(true);
			// Calls the base onException directly, bypassing this class's override.
			super.onException(activity, e);
		} else if (this.equals(activity.getBpelProcess())) {  // invoke에서 onException발생한 경우
			if (faultHandler == null) {
				// A parallel activity's failure neither marks the process failed nor terminates
				// it.
				if (!activity.isParallel()) {  // invoke가 parallel이 아닌 경우 -> 순차수행 상황
					activity.getBpelProcess().setProcessSucceess(false);
					activity.getBpelExecutionContext().setTerminate(true);
				}
			} else {
				faultData.setFaultName(activity.getFaultName());
				faultData.setThrowable(e);
				faultHandler.setFaultActivity(activity);
				faultHandler.setFaultHandling(true);
				faultHandler.setThrowable(e);
				// Runs the handler with the current visitor, then reads back whether it handled
				// the fault.
				faultHandler.accept(getBpelVisitor());
				activity.faultHandled = faultHandler.faultHandled();
				if (!activity.isParallel()) {  // invoke가 parallel이 아닌 경우 -> 순차수행 상황
					// Terminates when the handler gave up, or when it handled the fault but the
					// activity does not allow processing to continue afterwards.
					if (!activity.faultHandled() || !activity.continueProcessingAfterHandlingFault()) {
						activity.getBpelProcess().setProcessSucceess(false);
						activity.getBpelExecutionContext().setTerminate(true);
					}
				}
			}
		} else {
			// For a nested activity, the parallel check and the continue setting are taken from
			// the enclosing invoke in this process.
			Activity currentInvoke = getCurrentInvoke(activity);
			if (faultHandler == null) {
				if (!currentInvoke.isParallel() && !activity.metParallel()) {  // invoke가 parallel이 아닌 경우 -> 순차수행 상황
					this.setProcessSucceess(false);	
					getBpelExecutionContext().setTerminate(true);
				}
			} else {
				faultData.setFaultName(activity.getFaultName());
				faultData.setThrowable(e);
				faultHandler.setFaultActivity(activity);
				faultHandler.setFaultHandling(true);
				faultHandler.setThrowable(e);
				faultHandler.accept(getBpelVisitor());
				activity.faultHandled = faultHandler.faultHandled();
				if (!activity.metParallel()) {  // invoke가 parallel이 아닌 경우 -> 순차수행 상황
					if (!activity.faultHandled() || !currentInvoke.continueProcessingAfterHandlingFault()) {
						this.setProcessSucceess(false);	
						getBpelExecutionContext().setTerminate(true);
					}
				}
			}
		}
	}
	/**
	 * Finds the activity of this process that leads to the given activity: the activity itself if
	 * it belongs here. Otherwise it walks up through parent processes until it reaches a parent
	 * whose process is this one. Returns null if there is no such ancestor.
	 */
	private Activity getCurrentInvoke(Activity activity) {
		Activity invoke = null;
		if (this.equals(activity.getBpelProcess()))
			invoke = activity;
		else {
			Activity current = activity.getBpelProcess().getParent();
			while (current != null && !this.equals(activity.getBpelProcess())) {
				if (this.equals(current.getBpelProcess())) {
					invoke = current;
					break;
				}
				current = current.getBpelProcess().getParent();
			}
		}
		return invoke;
	} 
}
