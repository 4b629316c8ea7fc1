/*
 * Maps rows of dis_template_column, identified by the pair TEMPLATE_ID and COLUMN_ID, to
 * DisTemplateColumn objects through MyBatis, and also exposes every query declared in
 * DisTemplateColumnMapperDao. Annotated methods run their SQL text directly, binding each #{...}
 * placeholder from the matching property of the key or record argument. Unannotated methods, and
 * the BaseResultMap used for reads, are resolved by MyBatis from XML statements with the same id.
 * getPrimaryKeys binds its one String argument by position as #{0}. It returns the COLUMN_ID of
 * each column of that template whose BUSINESS_KEY is 'Y', or an empty list when none matches.
 */
package jes.ioc.dao.dis;

import java.util.List;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateColumnKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * @DaoName:DisTemplateColumnMapper
 */
public interface DisTemplateColumnMapper extends DisTemplateColumnMapperDao{
    
	/**
	 * Both key parts must match, so a key with only templateId set removes no rows rather than the
	 * whole template. A null part binds as SQL NULL, which never equals a column value, so nothing
	 * is deleted. Returns the number of rows removed.
	 */
	@Delete({
        "delete from dis_template_column",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}",
          "and COLUMN_ID = #{columnId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(DisTemplateColumnKey key);

    /**
     * Writes every listed column from the record, binding a null property as SQL NULL of the
     * stated jdbcType. ITEM_GROUP is not in the column list, so insert never sets it, although
     * selectByPrimaryKey reads it and updateByPrimaryKey writes it. Placeholders follow the
     * columns pair by pair, so a new column needs its placeholder at the same position. Returns
     * the inserted row count.
     */
    @Insert({
        "insert into dis_template_column (TEMPLATE_ID, COLUMN_ID, ",
        "COLUMN_NAME, BUSINESS_KEY, ",
        "DISPLAY_IN_CARD, BANK_COLUMN, ",
        "DATA_DATE_COLUMN, VALUE_TYPE, ",
        "CODE_TYPE, EDITABLE, ",
        "MAX_LENGTH, MIN_LENGTH, ",
        "MAX_DIGIT, VERIFY_TYPE, ",
        "VERIFY_SCRIPT, NULLABLE, ",
        "INIT_VALUE, VIEW_ORDER, ",
        "DISPLAY_IN_LIST, EDIT_TYPE, ",
        "DEFAULT_COMPARE, WIDTH_IN_LIST, ",
        "ITEM_TYPE, ITEM_TYPE_ARGUMENTS, ",
        "REPORT_FLAG, V1, V2, ",
        "V3, QUERY_REQUIRED_FLAG, ",
        "QUERY_DEFAULT)",    
        "values (#{templateId,jdbcType=VARCHAR}, #{columnId,jdbcType=VARCHAR}, ",
        "#{columnName,jdbcType=VARCHAR}, #{businessKey,jdbcType=VARCHAR}, ",
        "#{displayInCard,jdbcType=VARCHAR}, #{bankColumn,jdbcType=VARCHAR}, ",
        "#{dataDateColumn,jdbcType=VARCHAR}, #{valueType,jdbcType=VARCHAR}, ",
        "#{codeType,jdbcType=VARCHAR}, #{editable,jdbcType=VARCHAR}, ",
        "#{maxLength,jdbcType=DECIMAL}, #{minLength,jdbcType=DECIMAL}, ",
        "#{maxDigit,jdbcType=DECIMAL}, #{verifyType,jdbcType=VARCHAR}, ",
        "#{verifyScript,jdbcType=VARCHAR}, #{nullable,jdbcType=VARCHAR}, ",
        "#{initValue,jdbcType=VARCHAR}, #{viewOrder,jdbcType=DECIMAL}, ",
        "#{displayInList,jdbcType=VARCHAR}, #{editType,jdbcType=VARCHAR}, ",
        "#{defaultCompare,jdbcType=VARCHAR}, #{widthInList,jdbcType=DECIMAL}, ",
        "#{itemType,jdbcType=VARCHAR}, #{itemTypeArguments,jdbcType=VARCHAR}, ",
        "#{reportFlag,jdbcType=CHAR}, #{v1,jdbcType=VARCHAR}, #{v2,jdbcType=VARCHAR}, ",
        "#{v3,jdbcType=VARCHAR}, #{queryRequiredFlag,jdbcType=CHAR}, ",
        "#{queryDefault,jdbcType=VARCHAR})"
    })
    int insert(DisTemplateColumn record);

    /**
     * Has no annotation, so MyBatis runs the XML-defined statement whose id is insertSelective in
     * this mapper's namespace.
     */
    int insertSelective(DisTemplateColumn record);

    /**
     * Reads one row by the full key and maps it through BaseResultMap, including ITEM_GROUP.
     * Returns null when no row matches, and MyBatis throws TooManyResultsException if the pair
     * matches more than one row.
     */
    @Select({
        "select",
        "TEMPLATE_ID, COLUMN_ID, COLUMN_NAME, BUSINESS_KEY, DISPLAY_IN_CARD, BANK_COLUMN, ",
        "DATA_DATE_COLUMN, VALUE_TYPE, CODE_TYPE, EDITABLE, MAX_LENGTH, MIN_LENGTH, MAX_DIGIT, ",
        "VERIFY_TYPE, VERIFY_SCRIPT, NULLABLE, INIT_VALUE, VIEW_ORDER, DISPLAY_IN_LIST, ",
        "EDIT_TYPE, DEFAULT_COMPARE, WIDTH_IN_LIST, ITEM_TYPE, ITEM_TYPE_ARGUMENTS, REPORT_FLAG, ",
        "V1, V2, V3, ITEM_GROUP, QUERY_REQUIRED_FLAG, QUERY_DEFAULT",
        "from dis_template_column",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}",
          "and COLUMN_ID = #{columnId,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    DisTemplateColumn selectByPrimaryKey(DisTemplateColumnKey key);

    /**
     * Has no annotation, so MyBatis runs the XML-defined statement with id
     * updateByPrimaryKeySelective.
     */
    int updateByPrimaryKeySelective(DisTemplateColumn record);

    /**
     * Overwrites every non-key column, ITEM_GROUP included, with the record's values, so a
     * property left null clears its column. templateId and columnId only select the row and are
     * never changed. Returns the updated row count, which is 0 when the pair matches nothing.
     */
    @Update({
        "update dis_template_column",
        "set COLUMN_NAME = #{columnName,jdbcType=VARCHAR},",
          "BUSINESS_KEY = #{businessKey,jdbcType=VARCHAR},",
          "DISPLAY_IN_CARD = #{displayInCard,jdbcType=VARCHAR},",
          "BANK_COLUMN = #{bankColumn,jdbcType=VARCHAR},",
          "DATA_DATE_COLUMN = #{dataDateColumn,jdbcType=VARCHAR},",
          "VALUE_TYPE = #{valueType,jdbcType=VARCHAR},",
          "CODE_TYPE = #{codeType,jdbcType=VARCHAR},",
          "EDITABLE = #{editable,jdbcType=VARCHAR},",
          "MAX_LENGTH = #{maxLength,jdbcType=DECIMAL},",
          "MIN_LENGTH = #{minLength,jdbcType=DECIMAL},",
          "MAX_DIGIT = #{maxDigit,jdbcType=DECIMAL},",
          "VERIFY_TYPE = #{verifyType,jdbcType=VARCHAR},",
          "VERIFY_SCRIPT = #{verifyScript,jdbcType=VARCHAR},",
          "NULLABLE = #{nullable,jdbcType=VARCHAR},",
          "INIT_VALUE = #{initValue,jdbcType=VARCHAR},",
          "VIEW_ORDER = #{viewOrder,jdbcType=DECIMAL},",
          "DISPLAY_IN_LIST = #{displayInList,jdbcType=VARCHAR},",
          "EDIT_TYPE = #{editType,jdbcType=VARCHAR},",
          "DEFAULT_COMPARE = #{defaultCompare,jdbcType=VARCHAR},",
          "WIDTH_IN_LIST = #{widthInList,jdbcType=DECIMAL},",
          "ITEM_TYPE = #{itemType,jdbcType=VARCHAR},",
          "ITEM_TYPE_ARGUMENTS = #{itemTypeArguments,jdbcType=VARCHAR},",
          "REPORT_FLAG = #{reportFlag,jdbcType=CHAR},",
          "V1 = #{v1,jdbcType=VARCHAR},",
          "V2 = #{v2,jdbcType=VARCHAR},",
          "V3 = #{v3,jdbcType=VARCHAR},",
          "ITEM_GROUP=#{itemGroup,jdbcType=VARCHAR},",
          "QUERY_REQUIRED_FLAG = #{queryRequiredFlag,jdbcType=CHAR},",
          "QUERY_DEFAULT = #{queryDefault,jdbcType=VARCHAR}",
"where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}",
          "and COLUMN_ID = #{columnId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(DisTemplateColumn record);
    
    /**
	 * @Functional Description 查询主键列
	 */
	@Select("select column_id from dis_template_column where TEMPLATE_ID=#{0} and BUSINESS_KEY='Y'")
	List<String> getPrimaryKeys(String tempId); 
}
