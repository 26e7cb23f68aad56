package kr.co.dormerex.nanoflow.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.dormerex.nanoflow.exception.BpelException;

/**
 * 폴더에서 파일 이름 패턴에 맞는 BPEL 파일을 찾는다.
 */
public class BpelLoader {
	private String filePattern = "*.bpel";

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}

	/**
	 * @return the paths of the files in the folder whose names match the file pattern (a glob)
	 */
	public List<String> getBpelFiles(String folder) {
		List<String> files = new ArrayList<String>();
		try {
			DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(folder), filePattern);
			try {
				for (Path path : stream) {
					if (Files.isRegularFile(path)) {
						files.add(path.toString());
					}
				}
			} finally {
				stream.close();
			}
		} catch (IOException ex) {
			throw new BpelException(new StringBuilder("can't read the folder ").append(folder).toString(), ex);
		}
		Collections.sort(files);
		return files;
	}
}
