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
		// Reads the whole file into memory; isFileTooLargeForJVMFreeRAM tells beforehand whether
		// that fits.
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * @return true when the file is larger than the memory the JVM can still allocate (free heap
	 *         plus the heap not yet claimed up to -Xmx)
	 */
	public static boolean isFileTooLargeForJVMFreeRAM(String path) {
		Runtime rt = Runtime.getRuntime();
		// With -Xmx 1024 MB, 256 MB claimed and 100 MB of it free, 1024 - 156 = 868 MB is
		// available.
		long available = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
		return new File(path).length() > available;
	}

	/**
	 * @return the file name in the folder, or name_1.ext, name_2.ext... when that file already
	 *         exists, so that no file is written over
	 */
	public static File getUnusedFile(File folder, String name) {
		// A leading dot is not an extension: ".profile" gives ".profile_1". For "a.pdf", when
		// "a.pdf" and "a_1.pdf" exist, "a_2.pdf" is returned.
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File file = new File(folder, name);
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, stem + "_" + i + ext);
		}
		return file;
	}
}
