package jes.subsystem.dao;

import jes.pub.entity.FileExpand;

import org.apache.ibatis.annotations.Select;

/**
 * 文件存储（jes_file_expand）：按子系统和文件 key 存放的文件内容
 */
public interface FileExpandMapper {

	/**
	 * 没有该文件时为 null
	 */
	@Select("select FILE_BLOB from jes_file_expand where SS_ID=#{0} and FILE_KEY=#{1}")
	FileExpand getFileImg(String ssId, String fileKey);
}
