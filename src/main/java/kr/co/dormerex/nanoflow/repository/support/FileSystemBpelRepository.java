/*
 * Loads BPEL definitions from files in a set of folders, by default files matching *.bpel, using
 * BpelLoader and DomUtils. read registers the repository MBean and adds every loaded document to
 * the current map. reload unregisters the repository and process MBeans, registers the repository
 * again, and swaps in a freshly built map. setBpelFolders must be called before read or reload.
 */
package kr.co.dormerex.nanoflow.repository.support;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.repository.AbstractBpelRepository;
import kr.co.dormerex.nanoflow.util.BpelLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

import xutil4j.common.ErrorUtils;
import xutil4j.xml.DomUtils;

public class FileSystemBpelRepository extends AbstractBpelRepository {

	private static Log logger = LogFactory.getLog(FileSystemBpelRepository.class);
	private String bpelFolders[];
	private String filePattern;

	public FileSystemBpelRepository() {
		filePattern = "*.bpel";
	}

	public String[] getBpelFolders() {
		return bpelFolders;
	}
	
	public void setBpelFolders(String bpelFolders[]) {
		this.bpelFolders = bpelFolders;
	}

	@Override
	public void read() {
		super.read();
		addBpelProcesses(getDocumentsFromFolders(getBpelFolders()));
	}

	@Override
	public void reload() {

		// Old process MBeans are unregistered while the old map is still installed. The new map
		// replaces it only at the end, so lookups during the reload still see the old definitions.
		unregisterMBeanBpelRepository();
		unregisterMBeanBpelProcessees();

		super.read();

		Map<QName, BpelProcess> newMap = addBpelProcessesToNewMap(getDocumentsFromFolders(getBpelFolders()));
		setRegisteredProcesses(newMap);

	}

	public void unregisterMBeanBpelRepository() {
		getBpelProcessManager().unregisterMBeanBpelRepository(this);
	}

	public void unregisterMBeanBpelProcessees() {

		Iterator<BpelProcess> iter = getRegisteredBpelProcesses().values().iterator();
		while (iter.hasNext()) {
			BpelProcess bpelProcess = iter.next();
			unregisterStaticMBean(bpelProcess);
		}
	}

	@Override
	public void removeAll() {

		// removeBpelProcess unregisters each MBean while the loop is running. The maps built here
		// are ConcurrentHashMaps, whose iterators tolerate removal during iteration.
		Iterator<BpelProcess> iter = getRegisteredBpelProcesses().values().iterator();
		while (iter.hasNext()) {
			BpelProcess bpelProcess = iter.next();
			removeBpelProcess(bpelProcess.getQName());
		}

		getRegisteredBpelProcesses().clear();
		
		super.removeAll();

	}

	/**
	 * 문서를 읽고 Document 객체로 전환
	 * 
	 * @return
	 */
	private Document[] getDocumentsFromFolders(String bpelFolders[]) {

		BpelLoader loader = new BpelLoader();
		loader.setFilePattern(getFilePattern());

		// 문서 수집
		List<String> bpelFiles = new CopyOnWriteArrayList<String>();
		// bpelFolders must be non-null. Each folder's file list is appended in folder order.
		for (int i = 0; i < bpelFolders.length; i++) {
			List<String> list = loader.getBpelFiles(bpelFolders[i]);
			bpelFiles.addAll(list);
		}

		// 문서 객체로 변환
		int count = 0;
		Document documents[] = new Document[bpelFiles.size()];
		Iterator<String> iter = bpelFiles.iterator();
		while (iter.hasNext()) {
			try {
				String path = iter.next();
				Document document = DomUtils.load(path, true);
				documents[count] = document;
				count++;
			} catch (Exception e) {

				logger.error(ErrorUtils.getErrorStack(e));

				// One unreadable file discards every document parsed so far and returns an empty
				// array. read then adds nothing, and reload installs an empty map.
				documents = new Document[0];
				break;
			}
		}

		return documents;
	}

	public String getFilePattern() {
		return filePattern;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}

}
