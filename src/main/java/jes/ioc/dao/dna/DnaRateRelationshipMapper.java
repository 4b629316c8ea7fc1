package jes.ioc.dao.dna;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;

/**
 * 取数率：模板字段与源系统表字段的对应关系(dna_rate_relationship)
 */
public interface DnaRateRelationshipMapper {

	/**
	 * 模板目标表的物理字段数
	 */
	@Select("SELECT COUNT(1) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND UPPER(TABLE_NAME) = #{0}")
	int getTemplateColunmNum(String tableName);

	/**
	 * 已对应到源系统字段的模板字段数
	 */
	@Select("SELECT COUNT(DISTINCT FIELD_R2) FROM dna_rate_relationship WHERE TEMPLATE_ID = #{0}")
	int getTemplateNum(String templateId);

	/**
	 * 源系统 - 源表
	 */
	@Select("SELECT SYSTEM_ID, SYSTEM_NAME, SYS_TABLE_NAME FROM dna_rate_table WHERE TEMPLATE_ID = #{0} ORDER BY SYSTEM_ID, SYS_TABLE_NAME")
	List<Map<String, Object>> getSystemTableRela(String templateId);

	/**
	 * 源表 - 源字段
	 */
	@Select("SELECT DISTINCT SYS_TABLE_NAME, FIELD_R1 FROM dna_rate_relationship WHERE TEMPLATE_ID = #{0} ORDER BY SYS_TABLE_NAME, FIELD_R1")
	List<Map<String, Object>> getSystemTableField(String templateId);

	/**
	 * 源字段 - 模板字段(FIELD_R2 为模板字段ID)
	 */
	@Select("SELECT SYS_TABLE_NAME, FIELD_R1, FIELD_R2 FROM dna_rate_relationship WHERE TEMPLATE_ID = #{0} ORDER BY FIELD_R2")
	List<Map<String, Object>> getFieldRela(String templateId);
}
