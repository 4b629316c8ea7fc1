package jes.ioc.dao.dis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.DisSqlProvider;
import jes.ioc.entity.dis.DisTemplateColumn;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;
import org.apache.ibatis.session.RowBounds;

/**
 * @Description 查询表模板表列的字段
 */
public interface DisTemplateColumnMapperDao{
	/**
	 * @param tempId 表模版ID
	 */
	@Select("SELECT * FROM dis_template_column WHERE TEMPLATE_ID=#{0} ORDER BY VIEW_ORDER")
	@ResultMap("BaseResultMap")
	List<DisTemplateColumn> getTamplateColumnData(String tempId); 
	
	/**
	 * @Functional Description 查找报表模板行信息
	 */
	@SelectProvider(type=DisSqlProvider.class,method="getTamplateReportColumn")
	@ResultMap("BaseResultMap")
	List<DisTemplateColumn> getTamplateReportColumn(@Param("templateId") String templateId);
	
	/**
	 * @Functional Description 模板
	 */
	@SelectProvider(type=DisSqlProvider.class,method="getColumnInfo4Report")
	@ResultMap("BaseResultMap")
	List<DisTemplateColumn> getColumnInfo4Report(@Param("templateId") String templateId);

    /**
     * @Functional Description 模板删除操作
     */
    @Delete({
            "delete from dis_template_column",
            "where TEMPLATE_ID = #{0}"
    })
	int deleteColumnByTemplateId(String templateId);

    /**
     * @Functional Description 批量操作
     */
	int updateCols(Map<String,Object> result);

    /**
     * 根据表ID，获取表列信息及其ITEM_TYPE_ARGUMENTS
     */
	@SelectProvider(type=DisSqlProvider.class,method="getTemplateColumns")
	List<Map<String,String>> getTemplateColumns(RowBounds rowBounds,Map<String,String> params);
	
	/**
	 * @Functional Description 查询总条数
	 */
	@SelectProvider(type=DisSqlProvider.class,method="countTemplateColumns")
	int countTemplateColumns(Map<String,String> params);

	/**
	 * @Functional Description 修改表列信息
	 */
	@UpdateProvider(type=DisSqlProvider.class,method="updateDisTemplateColumn")
	int updateDisTemplateColumn(Map<String,String> data);


	/**
	 * @Functional Description 根据表名查字段名
	 */
	@Select("SELECT TABLE_NAME,COLUMN_NAME,COLUMN_ID "
			+ "FROM dis_template_column c RIGHT JOIN dis_template_info i ON c.TEMPLATE_ID = i.TEMPLATE_ID "
			+ "WHERE i.TEMPLATE_ID=#{tableName,jdbcType=VARCHAR}")
	List<Map<String, String>> getColumnNameByTableName(String tableName);
	
	/**
	 * @Functional Description 查询台帐表模版关联的表 
	 */
	@SelectProvider(type=DisSqlProvider.class,method="listTempCoulmnId")
	List<Map<String,String>> listTempCoulmnId(@Param("ssId") String ssId,@Param("templateId") String templateId);

	/**
	 * @Functional Description 查询相同表的字段
	 */
	@Select("SELECT * FROM dis_template_column WHERE TEMPLATE_ID=#{0} ORDER BY VIEW_ORDER")
	List<HashMap<String,String>> getColumnList(String templateId);
}
