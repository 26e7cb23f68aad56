/*
 * Tests a FileSystemBpelRepository over a temporary folder. One test reads the folder, skipping a
 * file that is not .bpel, reloads it after a second .bpel file appears, then empties the
 * repository. The other test renames the switch process inside a copied file, adds that document
 * to the repository and runs it. It then removes the process and checks that asking for it again
 * throws BpelException.
 */
package kr.co.dormerex.nanoflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.repository.support.FileSystemBpelRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xutil4j.xml.DomUtils;

public class RepositoryTest extends NanoFlowTestSupport {
	/**
	 * JUnit makes a new folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void copy(String name) throws Exception {
		Files.copy(new File("src/test/resources/bpel", name).toPath(), new File(folder.getRoot(), name).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void readReloadAndRemoveAllTheBpelFilesOfAFolder() throws Exception {
		copy("switch.bpel");
		// This non-.bpel file must be skipped, so only switch.bpel registers and the count is 1.
		Files.write(new File(folder.getRoot(), "notes.txt").toPath(), "not a process".getBytes("UTF-8"));
		FileSystemBpelRepository repository = new FileSystemBpelRepository();
		repository.setBpelFolders(new String[] { folder.getRoot().getPath() });
		// The repository shares the manager of the test context.
		repository.setBpelProcessManager(manager);
		repository.read();
		assertEquals(1, repository.getRegisteredBpelProcesses().size());

		copy("terminate.bpel");
		// reload picks up terminate.bpel, copied after read, which gives 2 processes.
		repository.reload();
		assertEquals(2, repository.getRegisteredBpelProcesses().size());
		assertTrue(repository.getRegisteredBpelProcesses().containsKey(new QName(NS, "terminate")));

		repository.removeAll();
		assertTrue(repository.getRegisteredBpelProcesses().isEmpty());
	}

	@Test
	public void addAndRemoveAProcessDocument() throws Exception {
		copy("switch.bpel");
		String text = new String(Files.readAllBytes(new File(folder.getRoot(), "switch.bpel").toPath()), "UTF-8");
		// The name attribute is changed so that the document registers as "added", not under the
		// switch process the context already holds.
		Files.write(new File(folder.getRoot(), "switch.bpel").toPath(), text.replace("name=\"switch\"", "name=\"added\"").getBytes("UTF-8"));
		// The repository is reached through a new switch process; the document is parsed
		// namespace-aware.
		processContext.newBpelProcess(new QName(NS, "switch")).getBpelRepository()
				.addBpelProcess(DomUtils.load(new File(folder.getRoot(), "switch.bpel").getPath(), true));
		// The switch logic, now under the name "added", answers input 0 with "zero".
		assertEquals("zero", run("added", 0).getReplyMessage());

		newProcess("added").getBpelRepository().removeBpelProcess(new QName(NS, "added"));
		try {
			newProcess("added");
			fail();
		} catch (BpelException ex) {
			assertEquals("No process is registered under the name {urn:test}added.", ex.getMessage());
		}
	}
}
