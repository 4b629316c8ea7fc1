/*
 * When the class loads, creates a jes folder with an export subfolder under the JVM temp
 * directory. getJesTempDir re-creates the folder if it is missing and returns its absolute path,
 * without the trailing separator that TEMP_PATH_NAME has.
 */
package jes.utils;

import java.io.File;

/**
 * 临时目录与文件工具
 */
public class FileUtil {
	/** 临时目录，以分隔符结尾 */
	public static final String TEMP_PATH_NAME = System.getProperty("java.io.tmpdir") + File.separator + "jes" + File.separator;

	static {
		new File(TEMP_PATH_NAME, "export").mkdirs();
	}

	public static String getJesTempDir() {
		File dir = new File(TEMP_PATH_NAME);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * 递归删除目录（或文件）
	 */
	public static boolean deleteDir(File dir) {
		// listFiles gives null for a plain file, so recursion stops there; the result reflects
		// only the delete of the top-level path.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete();
	}
}
