package kr.co.dormerex.nanoflow.repository;

import java.util.Map;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelProcessManager;
import kr.co.dormerex.nanoflow.core.activity.BpelProcess;

import org.w3c.dom.Document;

/**
 * Registry of BPEL processes keyed by QName. AbstractBpelRepository throws on unknown names rather
 * than returning null.
 */
public interface BpelRepository {

	/**
	 * 프로세스 등록
	 * 
	 * @param document
	 */
	void addBpelProcess(Document document);

	/**
	 * Registers an already built process. An existing entry with the same QName is replaced.
	 */
	void addBpelProcess(BpelProcess process);
	
	/**
	 * 프로세스 삭제
	 * 
	 * @param qname
	 */
	void removeBpelProcess(QName qname);
	
	/**
	 * 리포지토리 이름
	 * 
	 * @return
	 */
	String getRepositoryName();
	
	/**
	 * 리포지토리 이름 설정
	 * 
	 * @param name
	 */
	void setRepositoryName(String name);

	/**
	 * 프로세스 생성
	 * 
	 * @param qname
	 * @return
	 */
	BpelProcess newBpelProcess(QName qname);

	/**
	 * 프로세스 얻기
	 * 
	 * @param qname
	 * @return
	 */
	BpelProcess getBpelProcess(QName qname);

	/**
	 * 등록된 프로세스 얻기
	 * 
	 * @return
	 */
	Map<QName, BpelProcess> getRegisteredBpelProcesses();

	/**
	 * BPEL 프로세스 매니저를 설정한다.
	 * 
	 * @param bpelProcessManager
	 */
	void setBpelProcessManager(BpelProcessManager bpelProcessManager);

	/**
	 * BPEL 프로세스 매니저를 돌려준다.
	 * 
	 * @return
	 */
	BpelProcessManager getBpelProcessManager();

	/**
	 * 프로세스를 읽고, MBean 등록한다.
	 */
	void read();
	
	/**
	 * Re-reads the processes and swaps in a new registry map.
	 */
	void reload();

	/**
	 * Drops every process and unregisters the repository MBean.
	 */
	void removeAll();

}
