/*
 * Runs BPEL process instances on a worker thread pool, tracks which instances and correlation
 * waits are live, exposes itself and each instance as JMX MBeans, and collects counts through
 * activity callbacks. Spring calls afterPropertiesSet after the setters: it builds the pool,
 * starts the eviction thread when an interval is set, and registers the root MBean. Activities
 * report through onStart, onEnd, onTimeout and onException, which update the running-instance map
 * and the counters on both the manager and the repository's process definition. awake hands
 * message objects to a Receive waiting on a correlation id, or parks them in reservedCorrelations,
 * which the evictor thread trims by age. shutdown undoes the setup in a fixed order.
 */
package kr.co.dormerex.nanoflow.core;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import kr.co.dormerex.nanoflow.core.activity.Activity;
import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.core.activity.Receive;
import kr.co.dormerex.nanoflow.core.data.ReservedCorrelationData;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;
import kr.co.dormerex.nanoflow.management.AbstractManagement;
import kr.co.dormerex.nanoflow.management.NotificationProtocol;
import kr.co.dormerex.nanoflow.repository.BpelRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.XPath;
import org.springframework.beans.factory.InitializingBean;

import xutil4j.common.ErrorUtils;

/**
 * Acts as the activity listener, the Spring initializing bean and the JMX manager at once, so the
 * same instance holds the pool, the correlation maps and the statistics.
 */
public class BpelProcessManager extends AbstractManagement implements BpelActivityListener, InitializingBean, BpelProcessManagerMBean, NotificationBroadcaster, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	transient private static Log logger = LogFactory.getLog(BpelProcessManager.class);
	
	/**
	 * Messages passed to awake while no Receive was registered for their correlation id, keyed by
	 * that id; the evictor thread removes entries older than correlationKeepAlive.
	 */
	transient private	Map<Object, ReservedCorrelationData> reservedCorrelations= new ConcurrentHashMap<Object, ReservedCorrelationData>();
	/**
	 * The Receive activity waiting on each correlation id; awake removes the entry before waking
	 * it, so each registration is woken at most once.
	 */
	transient private 	Map<Object, Activity> 	correlations 			= new ConcurrentHashMap<Object, Activity>();
	/**
	 * Live process instances keyed by activity id; onStart adds them and onEnd removes them, and
	 * waitForCompletion polls the size of this map.
	 */
	transient private 	Map<String, Activity> 	runningBpelProcesses 	= new ConcurrentHashMap<String, Activity>();
	
	/* 만료된 reservedCorrelation 제거를 위한 쓰레드*/
	transient private	Thread correlationEvictor;
	/* 30000 = 30초, 0 이면 실행하지 않음 */
	transient private	int correlationEvictionInterval 	= 0;
	/**
	 * Age limit in milliseconds for reserved entries; the check uses a strict greater-than, so an
	 * entry exactly 10000 ms old survives one more pass.
	 */
	transient private	int correlationKeepAlive 		= 10000;
	/**
	 * When false, createThreadPool builds nothing and shutdownThreadPool does nothing, so
	 * threadPool stays null after afterPropertiesSet.
	 */
	private boolean useDefaultThreadPool = true;
	transient private ThreadPoolExecutor threadPool;
	transient private	String mBeanDomainType 		  = "nanoFlow:type=BpelProcessManager";
	
	// 1000 = 1초
	transient private int receiveTimeout = 5000;
	transient private int flowTimeout = 3600000;
	transient private int runningProcessWaittime = 3000;
	
	transient private NotificationProtocol notificationProtocol;
	
	transient private javax.management.MBeanServer mBeanServer;
	
	/**
	 * Source of notification sequence numbers; incrementAndGet makes the first notification number
	 * 1.
	 */
	transient private AtomicLong notificationSequenceNumber = new AtomicLong();
	
	/**
	 * XPath objects cached by their condition string; a second addXPath with the same condition
	 * replaces the first.
	 */
	transient private Map<String,XPath> xPathMap = new ConcurrentHashMap<String, XPath>();
	
	/**
	 * Name of the system property the constructor reads to set this manager's name.
	 */
	public static final transient String BPM_NAME = "bpm.name"; 
	
	/**
	 * BpmName : 여러개의 BpmName으로 구분하는 경우 활용
	 */
	private String name = "BpelProcessManager";
	
	private int corePoolSize = 20;
	private int maxPoolSize = Integer.MAX_VALUE;
	private long keepAliveTime = 500;
	private String summaryInfo = "";
	
	/**
	 * Computed once when the field is initialized, giving 20 + 40 = 60; a later setCorePoolSize
	 * does not change it.
	 */
	private int queueSize = corePoolSize + 40;
	
	/**
	 * By default a rejected task does not fail; the submitting thread waits in CallerWaitsPolicy
	 * until a worker frees up.
	 */
	private RejectedExecutionHandler rejectedExecutionHandler = new CallerWaitsPolicy();
	
	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public long getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(long keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	@Override
	public int getCorePoolSize() {
		return corePoolSize;
	}

	public void setCorePoolSize(int executeCorePoolSize) {
		this.corePoolSize = executeCorePoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int executeMaxPoolSize) {
		this.maxPoolSize = executeMaxPoolSize;
	}
	
	public boolean useDefaultThreadPool() {
		return useDefaultThreadPool;
	}

	public void setUseDefaultThreadPool(boolean useDefaultThreadPool) {
		this.useDefaultThreadPool = useDefaultThreadPool;
	}
	
	public void addXPath(String condition, XPath xPath) {
		xPathMap.put(condition, xPath);
	}
	
	public XPath getXPath(String condition) {
		return xPathMap.get(condition);
	}
	
	public String summaryInfo() {
		return summaryInfo;
	}
	
	public void setRejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
		this.rejectedExecutionHandler = rejectedExecutionHandler;
	}
	
	/**
	 * A positive queueSize gives a bounded queue of that capacity; zero or a negative value gives
	 * a SynchronousQueue, which holds no tasks, so each task needs an idle thread or a new one
	 * below maxPoolSize, or else it goes to the rejection handler.
	 */
	private BlockingQueue<Runnable> createQueue(){
		if(queueSize > 0){
			return new ArrayBlockingQueue<Runnable>(queueSize);
		} else{
			return new SynchronousQueue<Runnable>();
		}
	}

	/**
	 * Reads the MultiThread system property: if it is absent or any value not starting with f or
	 * F, the pool uses the configured sizes; a value such as "false" gives a single worker
	 * instead.
	 */
	private void createThreadPool(){
		if(useDefaultThreadPool){
			String value = System.getProperty("MultiThread");
			
			if (value == null){
				/*
				 * Creates a new ThreadPoolExecutor with the given initial parameters.
				 * params
					_corePoolSize - the number of threads to keep in the pool, even if they are idle.
					_maximumPoolSize - the maximum number of threads to allow in the pool.
					_keepAliveTime - when the number of threads is greater than the core, this is the maximum time that excess idle threads will wait for new tasks before terminating.
					_unit - the time unit for the keepAliveTime argument.
					_workQueue - the queue to use for holding tasks before they are executed.
					This queue will hold only the Runnable tasks submitted by the execute method. 
					_handler - the handler to use when execution is blocked because the thread bounds and queue capacities are reached.
				*/
				
				threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, createQueue(), rejectedExecutionHandler);
				summaryInfo = new StringBuilder("MULTI THREAD MODE [CORE=").append(corePoolSize).append(" , MAX=").append(maxPoolSize).append(", QueueSize=").append(queueSize).append(" , KEEP_ALIVE=").append(keepAliveTime).append("]").toString();
				logger.info(summaryInfo);
			} else{
				if (value.toLowerCase().startsWith("f")){
					// one should be sufficient for single thread model
					threadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), rejectedExecutionHandler);
					summaryInfo = "SINGLE THREAD MODE";
					logger.info(summaryInfo);
				} else{
					threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, createQueue(), rejectedExecutionHandler);
					summaryInfo = new StringBuilder("MULTI THREAD MODE [CORE=").append(corePoolSize).append(" , MAX=").append(maxPoolSize).append(", QueueSize=").append(queueSize).append(" , KEEP_ALIVE=").append(keepAliveTime).append("]").toString();
					logger.info(summaryInfo);
				}
			}
		}
	}
	
	/**
	 * Checks once per second up to bpelCompletionTimeout / 1000 times, using integer division:
	 * 5000 gives 5 checks, 2500 gives 2, and anything under 1000 gives none, so i equals
	 * waittingCount at once.
	 */
	public void waitForCompletion(int bpelCompletionTimeout) {
		logger.info("Checking running bpels");
		int i = 0;
		int waittingCount = bpelCompletionTimeout / 1000;
		for(; i < waittingCount; i++){
			if(getRunningBpelProcessSize() == 0) {
				logger.info("No running bpels");
				break;
			}
			logger.info("Waitting for running bpels(" + getRunningBpelProcessSize() + ") to be completed");		
			try {
				Thread.sleep(1000);
			} catch (Exception e) { }
		}
		
		// Reached only when no check found the map empty; the remaining instances are logged but
		// not stopped here.
		if(i == waittingCount) {
			logger.warn("Bpel Completion Waitting Timeout. Will be terminated.");
			
			Map<String, Activity> map = getRunningBpelProcesses();
			Iterator<Entry<String, Activity>> iter = map.entrySet().iterator();
			
			while(iter.hasNext()){
				Entry<String, Activity> entry = iter.next();
				Activity activity = entry.getValue();
				// Elapsed milliseconds since the instance started, taken from the activity's start
				// time.
				long duration = System.currentTimeMillis() - activity.getStartTime().getTime();
				// The cast relies on onStart only adding activities for which
				// isBpelProcessInstance is true.
				String runningBpel = activity.getName() + " [Activity=" + ((BpelProcess)activity).getRunningActivity() + 
						", Duration=" + duration + "]";
				logger.info("Running Bpel : " + runningBpel);
			}
		}
	}
	
	/**
	 * Gives running tasks 500 ms after shutdown, then calls shutdownNow, which interrupts workers
	 * and drops queued tasks.
	 */
	public void shutdownThreadPool() {
		if(useDefaultThreadPool) {
		
			threadPool.shutdown();
			
			try {
				boolean isTerminated = threadPool.awaitTermination(500, TimeUnit.MILLISECONDS);
				if(!isTerminated) {
					/*
					 *  {@link ThreadPoolExecutor#shutdownNow} is not guaranteed to actually stop
					 * the processing of executing tasks but it's trying to interrupt the threads
					 * (typically by calling Thread.interrupt() on them) so if your tasks are
					 * ignoring or failing to respond to interrupts, they may never terminate.
					 */
					threadPool.shutdownNow();
				}
			} catch (InterruptedException ex) {
				logger.error(ex,ex);
			}		
		}
	}
	
	/**
	 * Setting the interval to 0 makes the evictor loop exit at its next check even if the
	 * interrupt arrives while it is not sleeping; an interrupt during sleep ends it at once.
	 */
	public void shutdownCorrelationEvictor() {
		correlationEvictionInterval = 0;
		if( correlationEvictor != null ) correlationEvictor.interrupt();
	}
	
	/**
	 * Uses the bpm.name system property as the name, or else this object's hash code as a decimal
	 * string.
	 */
	public BpelProcessManager() {
		String bpmName = System.getProperty(BPM_NAME);
		
		setName(bpmName == null ? String.valueOf(this.hashCode()) : bpmName);
	}
	
	/**
	 * The pool must exist before any process runs, and the evictor starts only if an interval was
	 * set before this call; setting one later does not start a thread.
	 */
	public void afterPropertiesSet() throws Exception {
		this.threadPool = null;
		
		createThreadPool();
		
		if( correlationEvictionInterval > 0 ) {
			correlationEvictor = new Thread(new ReservedCorrelationEvictor(), "CorrelationEvictor");
			correlationEvictor.start();
		}
		
		registerMBean();
	}
	
	public void shutdown() {
		shutdown(5000);
	}
	
	/**
	 * Unregisters the root MBean, waits for running instances while the pool still accepts and
	 * runs their work, then stops the pool and finally the evictor.
	 */
	public void shutdown(int bpelCompletionTimeout) {
		unregisterMBean();
		waitForCompletion(bpelCompletionTimeout);	
		shutdownThreadPool();
		shutdownCorrelationEvictor();
	}
	
	public String getMBeanDomainType() {
		return mBeanDomainType;
	}
	
	public void setMBeanDomainType(String mBeanDomainType) {
		this.mBeanDomainType = mBeanDomainType;
	}
	
	public Map<String, Activity> getRunningBpelProcesses() {
		return runningBpelProcesses;
	}

	public int getWFThreadSize() {
		return threadPool.getPoolSize();
	}
	
	public ThreadPoolExecutor getPooledExecutor() {
		return threadPool;
	}
	/**
	 * @return the correlations
	 */
	public Map<Object, Activity> getCorrelations() {
		return correlations;
	}

	/**
	 * @param corId the correlation id
	 * @param activity the activity waiting for the correlation id
	 */
	public void setCorrelations(Object corId, Activity activity) {
		correlations.put(corId, activity);
	}
	
	/**
	 * @return the threadPool
	 */
	public ThreadPoolExecutor getThreadPool() {
		return threadPool;
	}
	
	/**
	 * Wraps a single object in a one-element array for the array form.
	 */
	public void awake(Object object, Object corId) {
		awake(new Object[]{object}, corId);
	}

	/**
	 * The method is synchronized, so for concurrent awake calls the lookup, the removal and the
	 * fallback reservation happen as one step.
	 */
	public synchronized void awake(Object[] objects, Object corId) {
		/* 인터럽트 할 대상 Receive Activity 를 먼저 찾음 */
		Receive receive = (Receive) correlations.remove(corId);
		if( receive == null ) {
			// With no waiting Receive the objects are reserved; a second awake for the same id
			// before any Receive takes it replaces the earlier reserved data.
			reservedCorrelations.put(corId, new ReservedCorrelationData(objects));
			return;
		}
		
		/* Signal 인터럽트*/
		receive.awake(objects);
	}

	@Override
	public Map<String, String> getCorrelationIds() {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<Entry<Object, Activity>> iter = getCorrelations().entrySet().iterator();
		while(iter.hasNext()){
			Entry<Object, Activity> entry = iter.next();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			
			map.put(entry.getKey().toString(), (new StringBuilder(entry.getValue().getBpelProcess().getName()).append("-")
																											  .append(entry.getValue().getName())
																											  .append("(")
																											  .append(format.format(entry.getValue().getStartTime()))
																											  .append(")").toString()));
		}

		return map;
	}

	@Override
	public void removeCorrelationId(String id) {
		// Removal matches only entries whose key equals the given String.
		getCorrelations().remove(id);
	}

	@Override
	public Map<String, String> getReservedCorrelationIds() {
		// Each value holds only the reservation's creation time in parentheses, in the same date
		// pattern as getCorrelationIds.
		Map<String, String> map = new HashMap<String, String>();
		Iterator<Entry<Object, ReservedCorrelationData>> iter = getReservedCorrelations().entrySet().iterator();
		while(iter.hasNext()){
			Entry<Object, ReservedCorrelationData> entry = iter.next();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			
			map.put(entry.getKey().toString(), (new StringBuilder("(")
			  .append(format.format(entry.getValue().getCreationTime()))
			  .append(")").toString()));
		}

		return map;
	}

	@Override
	public void removeReservedCorrelationId(String id) {
		getReservedCorrelations().remove(id);
	}
	
	@Override
	public void removeAllReservedCorrelationIds() {
		getReservedCorrelations().clear();
	}
	
	/**
	 * @return the receiveTimeout
	 */
	public int getReceiveTimeout() {
		return receiveTimeout;
	}

	/**
	 * @param receiveTimeout the receiveTimeout to set
	 */
	public void setReceiveTimeout(int receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}
	
	/**
	 * @return the flowTimeout
	 */
	public int getFlowTimeout() {
		return flowTimeout;
	}

	/**
	 * @param flowTimeout the flowTimeout to set
	 */
	public void setFlowTimeout(int flowTimeout) {
		this.flowTimeout = flowTimeout;
	}
	
	/**
	 * @return the runningProcessWaittime
	 */
	public int getRunningProcessWaittime() {
		return runningProcessWaittime;
	}

	/**
	 * @param runningProcessWaittime the runningProcessWaittime to set
	 */
	public void setRunningProcessWaittime(int runningProcessWaittime) {
		this.runningProcessWaittime = runningProcessWaittime;
	}

	public int getCorrelationEvictionInterval() {
		return correlationEvictionInterval;
	}

	public void setCorrelationEvictionInterval(int correlationEvictionInterval) {
		this.correlationEvictionInterval = correlationEvictionInterval;
	}

	public int getCorrelationKeepAlive() {
		return correlationKeepAlive;
	}

	public void setCorrelationKeepAlive(int correlationKeepAlive) {
		this.correlationKeepAlive = correlationKeepAlive;
	}

	/**
	 * @return the reservedCorrelations
	 */
	public Map<Object, ReservedCorrelationData> getReservedCorrelations() {
		return reservedCorrelations;
	}

	/**
	 * @param reservedCorrelations the reservedCorrelations to set
	 */
	public void setReservedCorrelations(
			Map<Object, ReservedCorrelationData> reservedCorrelations) {
		// Replaces the whole map; awake and the evictor both read the field, so later reservations
		// and evictions use the new map.
		this.reservedCorrelations = reservedCorrelations;
	}

	
	public MBeanServer getMBeanServer() {
		return mBeanServer;
	}

	public void setMBeanServer(MBeanServer mBeanServer) {
		this.mBeanServer = mBeanServer;
	}

	/**
	 * The root name is the domain type itself, for example nanoFlow:type=BpelProcessManager.
	 */
	private ObjectName getRootObjectName() throws MalformedObjectNameException, NullPointerException {
		return new ObjectName(getMBeanDomainType());
	}
		
	private String mBeanBpelRepositoryTree(BpelRepository bpelRepository) {
		return getMBeanDomainType()+",BpelRepository="+bpelRepository.getRepositoryName();
	}
	
	/**
	 * Extends the root name with the repository and process names, for example
	 * nanoFlow:type=BpelProcessManager,BpelRepository=R,name=P.
	 */
	private String mBeanBpelProcessTree(BpelProcess bpelProcess) {
		return getMBeanDomainType() +",BpelRepository="+ bpelProcess.getBpelRepository().getRepositoryName() +",name="+ bpelProcess.getName();
	}
	
	/**
	 * Adds the instance id to the process name, so each running instance gets its own MBean name
	 * apart from the definition's.
	 */
	private ObjectName getObjectName(Activity activity) throws MalformedObjectNameException, NullPointerException {
		return new ObjectName(mBeanBpelProcessTree(activity.getBpelProcess())+",Id="+activity.getBpelProcess().getId());
	}
	
	/**
	 * Every JMX helper returns without action when no MBeanServer was set, so JMX stays optional.
	 */
	public void registerMBeanBpelRepository(BpelRepository bpelRepository) {
			
		if (getMBeanServer() == null) {
			return;
		}
		
		try {
			getMBeanServer().registerMBean(bpelRepository, new ObjectName(mBeanBpelRepositoryTree(bpelRepository)));
		} catch (Exception ex) {
			logger.warn(ErrorUtils.getErrorStack(ex));
		}
	}
	
	public void registerMBeanBpelProcess(BpelProcess bpelProcess) {
		
		if (getMBeanServer() == null) {
			return;
		}
		
		try {
			// Any exception here, such as a name that is already registered, is dropped without
			// logging.
			getMBeanServer().registerMBean(bpelProcess, new ObjectName(mBeanBpelProcessTree(bpelProcess)));
		} catch (Exception ex) {
		}
	}
	
	public void unregisterMBeanBpelRepository(BpelRepository bpelRepository) {
		
		if (getMBeanServer() == null) {
			return;
		}
		try {
			getMBeanServer().unregisterMBean(new ObjectName(mBeanBpelRepositoryTree(bpelRepository)));
		}catch (Exception ex) {
		}
	}
	
	public void unregisterMBeanBpelProcess(BpelProcess bpelProcess) {
		
		if (getMBeanServer() == null) {
			return;
		}
		try {
			getMBeanServer().unregisterMBean(new ObjectName(mBeanBpelProcessTree(bpelProcess)));
		}catch (Exception ex) {
			logger.warn(ex, ex);
		}
	}
	
	/**
	 * Called from onStart for each process instance; a failure is logged and the instance still
	 * runs.
	 */
	private void registerMBean(Activity activity) {
		/**
		* Bpel Process 단위로 Jmx 에..등록
		**/
		
		if (getMBeanServer() == null) {
			return;
		}
		try {
			getMBeanServer().registerMBean(activity, getObjectName(activity));
		}catch (Exception ex) {
			logger.warn(ex, ex);
		}
	}
	
	public void unregisterMBean(Activity activity) {
		
		if (getMBeanServer() == null) {
			return;
		}
		try {
			getMBeanServer().unregisterMBean(getObjectName(activity));
		}catch (Exception ex) {
			logger.warn(ex, ex);
		}
		
	}
	
	public void registerMBean() {
		
		if (getMBeanServer() == null) {
			return;
		}
		try {
			getMBeanServer().registerMBean(this, getRootObjectName());
		}catch (Exception ex) {
			logger.warn(ex, ex);
		}
	}
	
	public void unregisterMBean() {
		
		if (getMBeanServer() == null) {
			return;
		}
		
		try {
			// A missing registration is logged only at debug level, so calling shutdown twice
			// makes no warning.
			getMBeanServer().unregisterMBean(getRootObjectName());
		}catch (InstanceNotFoundException ex) {
			if( logger.isDebugEnabled() ) {
				logger.debug( new StringBuilder(getMBeanDomainType()).append(" is not registered in MBeanServer or already unregistered.").toString());
			}
		}catch (Exception ex) {
			logger.warn(ex, ex);
		}
		
	}
	
	/**
	 * Builds a notification whose type is the identity string and whose source is the activity,
	 * numbered by the shared counter; it sends nothing when there is no protocol or broadcaster,
	 * and send failures are only logged.
	 */
	private void sendNotification(String identity, Activity activity) {
		
		if(!isPossibleSendNotification()) {
			return;
		}
		
		try{
			Notification notification = new Notification(identity, activity, notificationSequenceNumber.incrementAndGet());
			getNotificationProtocol().sendNotification(notification);
		}catch (Exception e) {
			logger.warn(e);
		}
	}

	/**
	 * Looks up the process definition held by the activity's repository under the same QName, so
	 * counts are kept on that shared definition rather than on the running instance.
	 */
	private BpelProcess getRepositoryBpelProcess(Activity activity){
		BpelProcess bpelProcess = activity.getBpelProcess();
		return bpelProcess.getBpelRepository().getBpelProcess(bpelProcess.getQName());
	}
	
	@Override
	public void onStart(Activity activity) {
		// Only process-level activities are counted and tracked; inner activities pass through.
		if(activity.isBpelProcessInstance()){
			
			BpelProcess bpelProcess = getRepositoryBpelProcess(activity);
			bpelProcess.incrementRunningBpelProcessSize();
			getRunningBpelProcesses().put(activity.getId(), activity);
			registerMBean(activity);
		}
	}

	@Override
	public void onEnd(Activity activity) {
		if(activity.isBpelProcessInstance()){
			
			try{
				// Counter failures are swallowed so that removing the instance and unregistering
				// its MBean still happen.
				super.decrementRunningBpelProcessSize();
				BpelProcess bpelProcess = getRepositoryBpelProcess(activity);
				bpelProcess.decrementRunningBpelProcessSize();
			}catch (Exception e) { }
			
			getRunningBpelProcesses().remove(activity.getId());
			unregisterMBean(activity);
			
			sendNotification("onEnd", activity);
		}
	}

	@Override
	public void onTimeout(Activity activity) {
		
		// Runs for any activity, not only process instances, and raises the timeout count on the
		// repository definition and on the manager-wide counters.
		activity.setRunningType("onTimeout");
		BpelProcess bpelProcess = getRepositoryBpelProcess(activity);
		
		/* All / Repository Statistics */
		bpelProcess.incrementTimeoutBpelProcessSize();
		super.incrementTimeoutBpelProcessSize();
	}

	@Override
	public void onInterrupt(Activity activity) {
		// do nothing.
		
	}

	@Override
	public void onException(Activity activity, Exception ex) {
		
		// Like onTimeout, counts the exception on the definition and on the manager; the exception
		// object itself is not used.
		BpelProcess bpelProcess = getRepositoryBpelProcess(activity);
		
		/* All / Repository Statistics */
		bpelProcess.incrementExceptionBpelProcessSize();
		super.incrementExceptionBpelProcessSize();
	}
	
	@Override
	public int getRunningBpelProcessSize() {
		return getRunningBpelProcesses().size();
	}

	@Override
	public void unregister() throws Exception {	throw new Exception("BpelProcessManager Not Support Unregister"); }

	/**
	 * Notifications and listener changes need both a protocol and its broadcaster; lacking either,
	 * callers return quietly.
	 */
	private boolean isPossibleSendNotification() {
		if(this.getNotificationProtocol() == null){
			return false;
		}else{
			if(this.getNotificationProtocol().getNotificationBroadcaster() == null){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Delegates to the protocol's broadcaster; without one the listener is not added and no error
	 * reaches the caller.
	 */
	@Override
	public void addNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback)
			throws IllegalArgumentException {
		
		if(!isPossibleSendNotification()) {
			return;
		}
		
		try {	
			getNotificationProtocol().getNotificationBroadcaster().addNotificationListener(listener, filter, handback);
		}catch (Exception e) {
			logger.warn(ErrorUtils.getErrorStack(e));
		}
	}
	
	@Override
	public void removeNotificationListener(NotificationListener listener)
			throws ListenerNotFoundException {
		
		if(!isPossibleSendNotification()) {
			return;
		}
		
		
		try {
			getNotificationProtocol().getNotificationBroadcaster().removeNotificationListener(listener);
		} catch (Exception e) { 
			logger.warn(ErrorUtils.getErrorStack(e));
		}
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		// Returns null instead of a description of the notification types.
		return null;
	}
	
	public NotificationProtocol getNotificationProtocol() {
		return notificationProtocol;
	}

	public void setNotificationProtocol(NotificationProtocol notificationProtocol) {
		this.notificationProtocol = notificationProtocol;
	}

	@Override
	public String getQueryName() {
		return getName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public void resetStatistics(){
		super.resetStatistics();
	}
	
	@Override
	public int getPoolSize(){
		// The pool-statistics getters read the live threadPool, so they depend on the pool having
		// been created.
		return getThreadPool().getPoolSize();
	}
	
	@Override
	public int getActiveCount() {
		return getThreadPool().getActiveCount();
	}
	
	@Override
	public int getMaximumPoolSize(){
		return getThreadPool().getMaximumPoolSize();
	}
	
	@Override
	public int getCurrentQueueSize() {
		return getThreadPool().getQueue().size(); 
	}
	
	/**
	 * Lowers the core size first when needed, because ThreadPoolExecutor rejects a maximum below
	 * the core size; for example core 20 and a new maximum of 10 sets core to 10, then max to 10,
	 * and a maximum of 1 always forces core to 1.
	 */
	public void setMaximumPoolSize(int maximumPoolSize){
		
		/*
		 *  Single Thread SU 의 경우 Default 값이 너무 크므로, ThreadPool 사이즈를 강제 조절
		 */
		if(maximumPoolSize == 1){
			getThreadPool().setCorePoolSize(1);
			logger.info("ThreadPoolExecuter Mode is SingleThreadAccess");
		}else if(maximumPoolSize < getThreadPool().getCorePoolSize()){
			getThreadPool().setCorePoolSize(maximumPoolSize);
		}
		
		getThreadPool().setMaximumPoolSize(maximumPoolSize);
	}
	
	
	/**
	 * Runs on its own thread, waking every correlationEvictionInterval ms to drop reserved
	 * correlations older than correlationKeepAlive ms.
	 */
	class ReservedCorrelationEvictor implements Runnable{
		
		public void run()  {
			for (;;) {
				try {
					// The interval is read again on each pass, so setting it to 0 ends the loop
					// after the current sleep.
					if( correlationEvictionInterval > 0 ) {
						Thread.sleep( getCorrelationEvictionInterval() );
					}
					else 
						break;
					/*
					 * 대상은 만료된 reservedCorrelation
					 */
					List<Object> evictableList = getEvictableList();
										
					StringBuilder corIds = new StringBuilder();
					// Keys are gathered in one pass and removed afterward; the removed keys are
					// joined with ", " for a single warning.
					for(Object key : evictableList) {
						getReservedCorrelations().remove(key);
						corIds.append(key).append(", ");
					}
					
					if( corIds.length() > 0 ) {
						String str = corIds.toString();
						// Drops the trailing ", " added after the last key.
						logger.warn(new StringBuilder("ReservedCorrelations have been removed(").append(str.substring(0, str.length() -2)).append(").").toString());
					} else {
						if( logger.isDebugEnabled() )
							logger.debug("No ReservedCorrelations to remove.");						
					} 
					
				} catch (InterruptedException ex) {
					break;
				} catch (Throwable ex) { // preventing thread killed
					logger.error(ex,ex);
				}				
			}
		}
		
		private List<Object> getEvictableList() {
			
			List<Object> list = new ArrayList<Object>();
			Iterator<Entry<Object, ReservedCorrelationData>> iter = getReservedCorrelations().entrySet().iterator();
			while( iter.hasNext() ) {
				Entry<Object, ReservedCorrelationData> entry = iter.next();
				Date date = entry.getValue().getCreationTime();
				// Age is now minus creation time: with a keep-alive of 10000 an entry created
				// 12000 ms earlier is listed, and with a 30000 ms interval an entry can stay up to
				// about 40000 ms.
				if( (Calendar.getInstance().getTime().getTime() - date.getTime()) > correlationKeepAlive ) 
					list.add(entry.getKey());
			}
						
			return list;
		}
	}
	
	/**
	 * Instead of refusing a task, the submitting thread sleeps in 100 ms steps until the active
	 * count drops below the maximum, then submits the task again with execute.
	 */
	public class CallerWaitsPolicy implements RejectedExecutionHandler{

		/**
		 * Marks, per submitting thread, the task now being retried, so a repeat rejection of that
		 * same task inside the nested execute call logs no second warning.
		 */
		private ThreadLocal<Integer> hashCode = new ThreadLocal<Integer>();
		public CallerWaitsPolicy() {
		}

		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			// After shutdown, waiting is pointless, so the task is refused with an exception.
			if(executor.isShutdown())
				throw new RejectedExecutionException(ErrorMessages.format(ErrorKey.THREAD_POOL_ERROR, executor));
			if(hashCode.get() == null){
				logger.warn("Active thread count has been reached maxPoolSize[maxPoolSize="+maxPoolSize+", queueSize="+executor.getQueue().size()+"]. Wait for a thread available in the pool.");
				hashCode.set(r.hashCode());
			} else{
				if(r.hashCode() != hashCode.get()){
					logger.warn("Active thread count has been reached maxPoolSize[maxPoolSize="+maxPoolSize+", queueSize="+executor.getQueue().size()+"]. Wait for a thread available in the pool.");
				}
			}
			
			while (true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					logger.error(ex,ex);
					// On interrupt the loop ends without submitting the task, and the thread-local
					// mark stays set.
					break;
				}
				if(executor.getMaximumPoolSize() == executor.getActiveCount()){
					continue;	
				} else{
					// execute can reject again if the queue is still full, which re-enters this
					// method on the same thread with the mark already set.
					executor.execute(r); 
					// Cleared only after execute returns, so the next rejected task on this thread
					// logs its warning again.
					hashCode.set(null);
					break;
				}
			}
		}
	}
}
