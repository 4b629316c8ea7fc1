/*
 * Reads the rest of a stream into a byte array with InputStream.readAllBytes and leaves the stream
 * open.
 */
package jes.utils;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtil {

	/**
	 * 读取流（ZipInputStream 时为当前条目）到结尾，不关闭流
	 */
	public static byte[] inputStreamTOByte(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
