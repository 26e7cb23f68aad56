/*
 * Holds BPEL process definitions keyed by QName and hands out runnable copies of them. Definitions
 * arrive as DOM documents or ready BpelProcess objects. Each one is bound to this repository,
 * stored in the map and registered as an MBean through the BpelProcessManager, which must be set
 * before any add, remove, read or removeAll call. newBpelProcess builds a fresh process from a
 * stored definition's document, while getBpelProcess returns the stored definition itself. The
 * ToNewMap variants fill a separate map, so a subclass can build a full replacement and install it
 * with setRegisteredProcesses.
 */
package kr.co.dormerex.nanoflow.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.BpelProcessManager;
import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;
import kr.co.dormerex.nanoflow.management.AbstractManagement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

import xutil4j.common.ErrorUtils;

public abstract class AbstractBpelRepository extends AbstractManagement implements BpelRepository,
		AbstractBpelRepositoryMBean {

	private static final Log logger = LogFactory.getLog(AbstractBpelRepository.class);
	/**
	 * The default ConcurrentHashMap rejects null keys, so a process whose getQName() is null fails
	 * on put. A second process with the same QName replaces the first in the map.
	 */
	private Map<QName, BpelProcess> registeredProcesses = new ConcurrentHashMap<QName, BpelProcess>();
	private BpelProcessManager bpelProcessManager;
	private String repositoryName;

	public AbstractBpelRepository() {
		// Until setRepositoryName is called, the name is the decimal hashCode value. getQueryName
		// includes this name.
		repositoryName = String.valueOf(hashCode());
	}

	@Override
	public void addBpelProcess(Document document) {
		BpelProcess bpelProcess = BpelProcess.newInstance(document);
		addBpelProcess(bpelProcess);
	}

	@Override
	public void addBpelProcess(BpelProcess process) {
		process.setBpelRepository(this);
		getRegisteredBpelProcesses().put(process.getQName(), process);
		registerStaticMBean(process);
		logger.info(new StringBuilder("add complete [").append(process).append("]").toString());
	}

	public void addBpelProcessToNewMap(Document document, Map<QName, BpelProcess> newMap) {
		BpelProcess bpelProcess = BpelProcess.newInstance(document);
		addBpelProcessToNewMap(bpelProcess, newMap);
	}

	public void addBpelProcessToNewMap(BpelProcess process, Map<QName, BpelProcess> newMap) {
		process.setBpelRepository(this);
		newMap.put(process.getQName(), process);
		registerStaticMBean(process);
		logger.info(new StringBuilder("add complete [").append(process).append("]").toString());
	}

	protected void registerStaticMBean(BpelProcess bpelProcess) {
		getBpelProcessManager().registerMBeanBpelProcess(bpelProcess);
	}

	protected void unregisterStaticMBean(BpelProcess bpelProcess) {
		getBpelProcessManager().unregisterMBeanBpelProcess(bpelProcess);
	}

	/**
	 * An exception from one document is logged and the loop moves on, so one bad document does not
	 * stop the rest from being added.
	 */
	protected void addBpelProcesses(Document documents[]) {
		for (int i = 0; i < documents.length; i++) {
			try {
				Document document = documents[i];
				addBpelProcess(document);
			} catch (Exception e) {
				logger.error(ErrorUtils.getErrorStack(e));
			}
		}
	}

	/**
	 * Works like addBpelProcesses but never touches the registered map. Failed documents are
	 * skipped, so the result can be partial, and an empty array gives an empty map.
	 */
	protected Map<QName, BpelProcess> addBpelProcessesToNewMap(Document documents[]) {
		Map<QName, BpelProcess> newMap = new ConcurrentHashMap<QName, BpelProcess>();
		for (int i = 0; i < documents.length; i++) {
			try {
				Document document = documents[i];
				addBpelProcessToNewMap(document, newMap);
			} catch (Exception e) {
				logger.error(ErrorUtils.getErrorStack(e));
			}
		}

		return newMap;
	}

	@Override
	public void removeBpelProcess(QName qname) {
		BpelProcess process = getRegisteredBpelProcesses().remove(qname);
		if (process == null) {
			logger.info(new StringBuilder("remove fail can't find registered map ").append(qname).toString());
		} else {
			logger.info(new StringBuilder("remove complete [").append(process.getQName()).append("]").toString());
			unregisterStaticMBean(process);
		}
	}

	@Override
	public void setBpelProcessManager(BpelProcessManager bpelProcessManager) {
		this.bpelProcessManager = bpelProcessManager;
	}

	@Override
	public BpelProcess newBpelProcess(QName qname) {
		// containsKey is checked first, so an unknown QName raises BpelException with
		// QNAME_FIND_ERROR instead of passing null to newInstance.
		if (!getRegisteredBpelProcesses().containsKey(qname)) {
			throw new BpelException(ErrorMessages.format(ErrorKey.QNAME_FIND_ERROR, new Object[] { qname }));
		} else {
			BpelProcess process = getRegisteredBpelProcesses().get(qname);
			return newInstance(process);
		}
	}

	private BpelProcess newInstance(BpelProcess bpelProcess) {
		// Each call creates a new execution context that points back at the new process and
		// carries this repository's name and manager. Only the document is taken from the
		// registered definition, so separate runs get separate contexts.
		BpelProcess process = new BpelProcess(new BpelExecutionContext());
		process.getBpelExecutionContext().setBpelProcess(process);
		process.setBpelRepository(this);

		process.getBpelExecutionContext().setBpelRepositoryName(getRepositoryName());
		process.getBpelExecutionContext().setBpelProcessManager(getBpelProcessManager());

		process.setDocument(bpelProcess.getDocument());

		return process;
	}

	@Override
	public BpelProcess getBpelProcess(QName qname) {
		if (!getRegisteredBpelProcesses().containsKey(qname)) {
			throw new BpelException(ErrorMessages.format(ErrorKey.QNAME_FIND_ERROR, new Object[] { qname }));
		} else {
			return getRegisteredBpelProcesses().get(qname);
		}
	}

	@Override
	public Map<QName, BpelProcess> getRegisteredBpelProcesses() {
		return registeredProcesses;
	}

	public void setRegisteredProcesses(Map<QName, BpelProcess> registeredProcesses) {
		this.registeredProcesses = registeredProcesses;
	}

	@Override
	public BpelProcessManager getBpelProcessManager() {
		return bpelProcessManager;
	}

	@Override
	public String getRepositoryName() {
		return repositoryName;
	}

	@Override
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	@Override
	public void read() {
		// Registers only the repository's own MBean. Subclasses load processes after calling this.
		getBpelProcessManager().registerMBeanBpelRepository(this);
	}

	@Override
	public void removeAll() {
		getRegisteredBpelProcesses().clear();
		// Only the repository's own MBean is unregistered here. Per-process MBeans are left to
		// callers such as removeBpelProcess.
		getBpelProcessManager().unregisterMBeanBpelRepository(this);
	}

	@Override
	public String getQueryName() {
		// For example, manager query name "a=b" and repository name "repo1" give "a=b,repo1".
		// String.valueOf turns a null manager query name into "null".
		return new StringBuilder(String.valueOf(getBpelProcessManager().getQueryName())).append(",")
				.append(getRepositoryName()).toString();
	}

}
