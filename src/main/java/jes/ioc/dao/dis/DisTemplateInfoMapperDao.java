/*
 * Declares read-only queries over dis_template_info. These include paged template lists built by
 * DisSqlProvider, where RowBounds sets offset and limit, with a separate count query. There are
 * also lookups by SS_ID, by a single id and by a list of ids. getTemplateListByIds removes
 * apostrophes from ids, trims it and splits on commas with any surrounding spaces. For example,
 * 'A', 'B' becomes IN (?, ?), with A and B each bound as its own parameter.
 */
package jes.ioc.dao.dis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.DisSqlProvider;
import jes.ioc.entity.dis.DisTemplateInfo;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

/**
 * @Description 表模板Dao
 */
public interface DisTemplateInfoMapperDao{
	
	/**
	 * @Functional Description 模板查询
	 */
	@SelectProvider(type=DisSqlProvider.class,method="getTemplateList")
	@ResultMap("ResultMapWithBLOBs")
	List<DisTemplateInfo> getTemplateList(RowBounds rowBounds ,Map<String,String> params);
	
	/**
	 * @Functional Description 模板总条数的查询
	 */
	@SelectProvider(type=DisSqlProvider.class,method="selectTemplateListCount")
	int templateListCount(Map<String,String> params);
	
	/**
	 * @Functional Description 查询所有表
	 */
	@SelectProvider(type=DisSqlProvider.class,method="getAllTables")
	List<String> getAllTables(String ssId);

	/**
	 * @Functional Description 根据表ID获取表名、业务ID等信息
	 */
	@Select("SELECT * FROM dis_template_info WHERE TEMPLATE_ID = #{0}")
	Map<String, String> getTemplateInfo(String tableId);
	
	/**
	 * @Functional Description 根据所属系统查询表的信息
	 * */
	@Select("SELECT TEMPLATE_ID,TEMPLATE_NAME,TABLE_NAME,FREQENCE FROM dis_template_info WHERE SS_ID = #{ssId}")
	List<Map<String,String>> getTemplateInfoBySsId(String ssId);
	
	/**
	 * @Functional Description 根据条线获取表信息
	 */
	@Select("SELECT TEMPLATE_NAME TABLE_NAMECN,TEMPLATE_ID TABLE_NAME FROM dis_template_info WHERE SS_ID = #{ssId}")
	List<Map<String,String>> getTableInfoBySsId(String ssId);

	/**
	 * @Functional Description 查询所有表信息
	 */
	@Select("SELECT TEMPLATE_NAME TABLE_NAMECN,TEMPLATE_ID TABLE_NAME FROM dis_template_info")
	List<Map<String, String>> getTableInfo();
    
	/**
	 * @Functional Description 根据模版组id批量查询
	 */
	@Select({"<script>",
		"SELECT * FROM dis_template_info WHERE template_id in",
		"<foreach collection='ids.replace(\"&apos;\", \"\").trim().split(\"\\\\s*,\\\\s*\")' item='id' open='(' separator=',' close=')'>",
		"#{id}",
		"</foreach>",
		"</script>"})
	List<HashMap<String, Object>> getTemplateListByIds(@Param("ids") String ids);

	/**
	 * @Functional Description 根据条线获取表信息
	 */
	@ResultMap("BaseResultMap")
	@Select("SELECT TEMPLATE_ID,TEMPLATE_NAME,TABLE_NAME,FREQENCE FROM dis_template_info WHERE SS_ID = #{ssId}")
	public List<DisTemplateInfo> getTemplateInfoListBySsId(String ssId);
	
	/**
	 * Parameters bind by position, ssId as #{0} and tabType as #{1}. tabType is used unchanged as
	 * the LIKE pattern, so the caller supplies any wildcard; for example, RPT% matches TABLE_NAME
	 * values starting with RPT.
	 */
	@ResultMap("BaseResultMap")
	@Select("SELECT TEMPLATE_ID,TEMPLATE_NAME,TABLE_NAME,FREQENCE FROM dis_template_info WHERE SS_ID = #{0} and TABLE_NAME like #{1}")
	public List<DisTemplateInfo> getTemplateInfoListBytabType(String ssId,String tabType);
	
	/**
	 * Runs the same query as getTemplateInfoListBytabType with identical binding, so both return
	 * the same rows for the same arguments.
	 */
	@ResultMap("BaseResultMap")
	@Select("SELECT TEMPLATE_ID,TEMPLATE_NAME,TABLE_NAME,FREQENCE FROM dis_template_info WHERE SS_ID = #{0}  and TABLE_NAME LIKE #{1}")
	public List<DisTemplateInfo> getTemplateInfoListBySsIdR(String ssId,String tabType);
}
