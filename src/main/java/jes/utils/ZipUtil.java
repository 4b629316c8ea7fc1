/*
 * Extracts a zip stream entry by entry into destDir, making folders on the way and writing each
 * file entry's bytes to disk, with GBK as the stream's name charset.
 */
package jes.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	/**
	 * 解压到 destDir；未标记 UTF-8 的条目名按 GBK 读取
	 */
	public static void unzip(InputStream zip, String destDir) throws IOException {
		File dest = new File(destDir);
		dest.mkdirs();
		ZipInputStream zin = new ZipInputStream(zip, Charset.forName("GBK"));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File f = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					// Parents are made per file because a file entry can come before, or without,
					// an entry for its folder.
					f.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(f);
					try {
						zin.transferTo(out);
					} finally {
						out.close();
					}
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
}
