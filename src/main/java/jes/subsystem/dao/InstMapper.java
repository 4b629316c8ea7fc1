/*
 * MyBatis mapper that reads every institution with its names and parent, ordered by INST_ID.
 */
package jes.subsystem.dao;

import java.util.List;

import jes.pub.entity.Inst;

import org.apache.ibatis.annotations.Select;

/**
 * 机构（jes_inst）
 */
public interface InstMapper {

	@Select("select INST_ID,INST_NAME,INST_SMP_NAME,PARENT_INST_ID from jes_inst order by INST_ID")
	List<Inst> selectAll();
}
