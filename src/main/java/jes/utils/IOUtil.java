/*
 * Copies all remaining bytes from one stream to another through InputStream.transferTo and returns
 * the byte count.
 */
package jes.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

	/**
	 * 复制整个输入流到输出流，不关闭流
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		return in.transferTo(out);
	}
}
