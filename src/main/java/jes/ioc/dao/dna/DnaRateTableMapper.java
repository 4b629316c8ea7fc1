package jes.ioc.dao.dna;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;

/**
 * 模板与源系统表的对应关系(dna_rate_table)
 */
public interface DnaRateTableMapper {

	/**
	 * 已配置取数来源的模板
	 */
	@Select("SELECT DISTINCT TEMPLATE_ID FROM dna_rate_table")
	List<Map<String, String>> getTableRela();
}
