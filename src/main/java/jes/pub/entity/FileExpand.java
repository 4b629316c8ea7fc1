/*
 * Read-only holder of a stored file's raw bytes.
 */
package jes.pub.entity;

/**
 * 附加存储的文件（如模板的 Excel 导入模板）。
 */
public class FileExpand {

	private byte[] fileBlob;

	public byte[] getFileBlob() {
		return fileBlob;
	}
}
