package org.pelnetro.core.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File tools
 */
public class FileUtil {

	/**
	 * @return the whole content of the file
	 */
	public static byte[] readFile(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * @return true when the file is larger than the memory the JVM can still allocate (free heap
	 *         plus the heap not yet claimed up to -Xmx)
	 */
	public static boolean isFileTooLargeForJVMFreeRAM(String path) {
		Runtime rt = Runtime.getRuntime();
		long available = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
		return new File(path).length() > available;
	}
}
