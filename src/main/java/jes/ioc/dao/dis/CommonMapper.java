/*
 * MyBatis mapper that reads template definitions and reads, counts, writes and archives the
 * business rows those templates describe. Template metadata comes from dis_template_info and
 * dis_template_column by template ID. Business-data queries hand a Map of string parameters to
 * DisSqlProvider methods, which build the SQL text at call time. Paged reads take a RowBounds and
 * each has a count method built from its own provider method, so a page and its total are two
 * separate calls. Write methods take a complete statement assembled by the caller, and history
 * rows are copied through insertHistoryData, whose map must carry TABLE_NAME.
 */
package jes.ioc.dao.dis;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.DisSqlProvider;
import jes.ioc.entity.dis.DataParams;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.type.JdbcType;

/**
 * Single-argument methods bind their value positionally as #{0}. In the raw-SQL methods, ${value}
 * is MyBatis's name for a lone unannotated string, so the caller's statement text is pasted in
 * unchanged and nothing is bound. getDataParam mixes both forms: tableName and condition are
 * spliced into the text, while conditionValue, dataDate and instId become bound parameters.
 * Methods returning a single Map or entity go through selectOne, so zero rows yields null and more
 * than one row raises TooManyResultsException. getTemplateInfo borrows its result map from the
 * DisTemplateInfoMapper namespace, which must be loaded in the same configuration.
 */
public interface CommonMapper {

	/**
	 * 取得模板基本信息（通过模板ID）
	 */
	@ResultMap("jes.ioc.dao.dis.DisTemplateInfoMapper.ResultMapWithBLOBs")
	@Select("SELECT * FROM dis_template_info WHERE TEMPLATE_ID = #{0}")
	DisTemplateInfo getTemplateInfo(String templateId);
	
	/**
	 * 取得模板列信息（通过模板ID，按照VIEW_ORDER排序）
	 */
	@Results({
        // Explicit mapping for getTemplateColumn turns each row of dis_template_column into a
        // DisTemplateColumn. The DECIMAL columns MAX_LENGTH, MIN_LENGTH, MAX_DIGIT, VIEW_ORDER and
        // WIDTH_IN_LIST are read as Integer, and the CLOB DATA_DESC is read as a String. Rows come
        // back ordered by VIEW_ORDER, so a template whose columns carry view orders 3, 1 and 2
        // yields a list in the order 1, 2, 3.
        @Result(property = "templateId", column = "TEMPLATE_ID", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "columnId", column = "COLUMN_ID", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "columnName", column = "COLUMN_NAME", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "businessKey", column = "BUSINESS_KEY", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "displayInCard", column = "DISPLAY_IN_CARD", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "bankColumn", column = "BANK_COLUMN", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "dataDateColumn", column = "DATA_DATE_COLUMN", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "valueType", column = "VALUE_TYPE", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "editable", column = "EDITABLE", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "maxLength", column = "MAX_LENGTH", javaType = java.lang.Integer.class, jdbcType = JdbcType.DECIMAL),
        @Result(property = "minLength", column = "MIN_LENGTH", javaType = java.lang.Integer.class, jdbcType = JdbcType.DECIMAL),
        @Result(property = "maxDigit", column = "MAX_DIGIT", javaType = java.lang.Integer.class, jdbcType = JdbcType.DECIMAL),
        @Result(property = "verifyType", column = "VERIFY_TYPE", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "verifyScript", column = "VERIFY_SCRIPT", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "nullable", column = "NULLABLE", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "initValue", column = "INIT_VALUE", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "viewOrder", column = "VIEW_ORDER", javaType = java.lang.Integer.class, jdbcType = JdbcType.DECIMAL),
        @Result(property = "displayInList", column = "DISPLAY_IN_LIST", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "editType", column = "EDIT_TYPE", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "defaultCompare", column = "DEFAULT_COMPARE", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "widthInList", column = "WIDTH_IN_LIST", javaType = java.lang.Integer.class, jdbcType = JdbcType.DECIMAL),
        @Result(property = "itemType", column = "ITEM_TYPE", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "itemTypeArguments", column = "ITEM_TYPE_ARGUMENTS", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "reportFlag", column = "REPORT_FLAG", javaType = java.lang.String.class, jdbcType = JdbcType.CHAR),
        @Result(property = "v1", column = "V1", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "v2", column = "V2", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "v3", column = "V3", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "queryRequiredFlag", column = "QUERY_REQUIRED_FLAG", javaType = java.lang.String.class, jdbcType = JdbcType.CHAR),
        @Result(property = "queryDefault", column = "QUERY_DEFAULT", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR),
        @Result(property = "dataDesc", column = "DATA_DESC", javaType = java.lang.String.class, jdbcType = JdbcType.CLOB),
        @Result(property = "itemGroup", column = "ITEM_GROUP", javaType = java.lang.String.class, jdbcType = JdbcType.VARCHAR)
    })
	@Select("SELECT * FROM dis_template_column WHERE TEMPLATE_ID = #{0} ORDER BY VIEW_ORDER")
    List<DisTemplateColumn> getTemplateColumn(String templateId);
	
	/**
	 * 查询业务数据
	 *
	 * @param paramsMap 查询参数
	 * @return 记录集
	 */
    @SelectProvider(type = DisSqlProvider.class, method = "getBusinessData")
    List<Map<String, String>> getDataParams(Map<String, String> paramsMap);
    
	/**
	 * 查询业务数据(分页)
	 *
	 * @param paramsMap 查询参数
	 * @return 记录集
	 */
    @SelectProvider(type = DisSqlProvider.class, method = "getBusinessData")
    List<Map<String, String>> getDataParamsPagging(Map<String, String> paramsMap,RowBounds rowBounds);
    
	/**
	 * 表内单条记录查询（分页）
	 *
	 * @param rowBounds  分页参数
	 * @param paramsMap 查询参数
	 *                  paramsMap[0]: 记录唯一标识
	 *                  paramsMap[1] : 表名
	 *                  paramsMap[2] : 业务主键
	 *                  paramsMap[3] : 机构编号
	 *                  paramsMap[4] : 数据日期
	 * @return 记录集
	 */
    @SelectProvider(type = DisSqlProvider.class, method = "getSoloDataPagging")
    List<Map<String, String>> getSoloDataPagging(RowBounds rowBounds, Map<String, String> paramsMap);
    
	/**
	 * 表内单条记录查询（计数）
	 *
	 * @param paramsMap 查询参数
	 *                  paramsMap[0]: 记录唯一标识
	 *                  paramsMap[1] : 表名
	 *                  paramsMap[2] : 业务主键
	 *                  paramsMap[3] : 机构编号
	 *                  paramsMap[4] : 数据日期
	 * @return 记录数
	 */
    @SelectProvider(type = DisSqlProvider.class, method = "getSoloDataCount")
    int getSoloDataCount(Map<String, String> paramsMap);
    
	/**
	 * 表内单条记录查询（计数）
	 *
	 * @param paramsMap 查询参数
	 * @return 记录数
	 */
    @SelectProvider(type = DisSqlProvider.class, method = "getDataParamCount")
    int getDataParamCount(Map<String, String> paramsMap);
    
    /**
	 * 表内单条记录查询
	 *
	 * @param tableName  表名
	 * @param condition  条件列名
	 * @param conditionValue  条件值
	 * @param dataDate  数据日期
	 * @param instId  机构编码
	 * @return 查询结果
	 */
    @Select("SELECT * FROM ${tableName} WHERE ${condition} = #{conditionValue} AND DIS_DATA_DATE = #{dataDate} AND DIS_BANK_ID=#{instId}")
	Map<String, String> getDataParam(@Param("tableName") String tableName, @Param("condition") String condition, @Param("conditionValue") String conditionValue, @Param("dataDate")String dataDate, @Param("instId")String instId);
    
    /**
	 * 查询模板记录管理表信息
	 *
	 * @param dataParams  查询条件
	 * 				templateId - 模板ID
	 * 				dataDate - 数据日期
	 * 				instId - 机构编码
	 * @return 结果集
	 */
    Map<String, Object> getTmplateRecord(DataParams dataParams);
    
    /**
     * 写入业务表和汇总表（新增）
     *
     * @param sql 新增语句
     * @return 新增件数
     */
    @Insert("${value}")
	int insertWriteData(String sql);
    
    /**
     * 写入业务表和汇总表（修改）
     *
     * @param sql 更新语句
     * @return 更新件数
     */
    @Update("${value}")
	int updateWriteData(String sql);
    
    /**
     * 删除人工录入的数据
     *
     * @param dataParams 删除条件
     * 				instId - 机构编码
     * 				templateId - 模板ID
     * 				dataDate - 数据日期
     * @return 删除件数
     */
    int deleteManualData(DataParams dataParams);
    
    /**
     * 删除自动生成的数据
     *
     * @param dataParams 删除条件
     * 				instId - 机构编码
     * 				templateId - 模板ID
     * 				dataDate - 数据日期
     * @return 删除件数
     */
    int deleteAutoData(DataParams dataParams);
    
    /**
	 * 查询数据（含辅助录入条件）
	 *
	 * @param sql 查询语句
	 * @return 数据
	 */
    @Select("${value}")
	Map<String, String> getAssistInputData(String sql);
    
	/**
	 * 查询历史数据
	 *
	 * @param paramsMap 查询参数
	 * @return 记录集
	 */
    @SelectProvider(type = DisSqlProvider.class, method = "getHistoryData")
    List<Map<String, String>> getHistoryDataPagging(RowBounds rowBounds, Map<String, String> paramsMap);
    
	/**
	 * 历史数据查询（计数）
	 *
	 * @param paramsMap 查询参数
	 * @return 记录数
	 */
    @SelectProvider(type = DisSqlProvider.class, method = "getHistoryDataCount")
    int getHistoryDataCount(Map<String, String> paramsMap);
    
    /**
	 * 插入历史数据
	 *
	 * @param paramsMap 插入参数
	 *              	前提：其中必须包含TABLE_NAME。
	 * @return 插入件数
	 */
	@InsertProvider(type = DisSqlProvider.class, method = "insertHistoryData")
    int insertHistoryData(Map<String, String> paramsMap);
}
