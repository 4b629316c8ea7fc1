/*
 * Reads and writes single rows of dis_template_info, keyed by TEMPLATE_ID alone, as
 * DisTemplateInfo objects through MyBatis annotations. insertSelective and
 * updateByPrimaryKeySelective instead come from XML statements. The insert, the select and the two
 * full updates each name their own column lists, and these lists differ. V1, V2 and V3 are read
 * but written by no annotated statement, and OFFSET_DAY, LAST_DAY and BEGIN_TIME are written by
 * only one update. A column added to the table therefore has to be added to each list that should
 * carry it.
 */
package jes.ioc.dao.dis;

import jes.ioc.entity.dis.DisTemplateInfo;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Extends DisTemplateInfoMapperDao, so one injected instance also serves the paged lists, counts
 * and SS_ID lookups declared there.
 */
public interface DisTemplateInfoMapper extends DisTemplateInfoMapperDao{
	
    /**
     * Removes only the dis_template_info row; rows in dis_template_column for the same id stay in
     * place and can be removed with deleteColumnByTemplateId. Returns 0 when the id is absent.
     */
    @Delete({
        "delete from dis_template_info",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String templateId);

    /**
     * Inserts 32 columns, with VERIFY_SCRIPT bound as CLOB as in updateByPrimaryKeyWithBLOBs.
     * OFFSET_DAY, LAST_DAY, BEGIN_TIME and V1 to V3 are not inserted. The column and value lists
     * run in the same order, including the JS_TEMPLATE, BUFFER_FLAG and BIG_DATA run, so any
     * change must keep the two aligned.
     */
    @Insert({
        "insert into dis_template_info (TEMPLATE_ID, TEMPLATE_NAME, ",
        "TABLE_NAME, BUFFER_TABLE_NAME, ",
        "TARGET_FILTER, INIT_FILTER, ",
        "ADDNEWABLE, DELETEABLE, ",
        "CAN_FIND_HISTORY, OWNER_DEPT, ",
        "FREQENCE,  ",
        "VERIFY_SP, INST_SUMMARY_TYPES, ",
        "OWNER_BANK, ",
        "REFERENCE_SQL, ",
        "VERIFY_SCRIPT,JS_TEMPLATE,BUFFER_FLAG,BIG_DATA,BUFFER_STATUS,FIELD_STATUS,LOG_STATUS,EXTRACT_FLAG,V6, V7, V8, ",
        "V9, V0, V4, ",
        "V5,CREATESQL,SELECTESQL)",
        "values (#{templateId,jdbcType=VARCHAR}, #{templateName,jdbcType=VARCHAR}, ",
        "#{tableName,jdbcType=VARCHAR}, #{bufferTableName,jdbcType=VARCHAR}, ",
        "#{targetFilter,jdbcType=VARCHAR}, #{initFilter,jdbcType=VARCHAR}, ",
        "#{addnewable,jdbcType=VARCHAR}, #{deleteable,jdbcType=VARCHAR}, ",
        "#{canFindHistory,jdbcType=VARCHAR}, #{ownerDept,jdbcType=VARCHAR}, ",
        "#{freqence,jdbcType=VARCHAR},  ",
        "#{verifySp,jdbcType=VARCHAR}, #{instSummaryTypes,jdbcType=VARCHAR}, ",
        "#{ownerBank,jdbcType=VARCHAR}, ",
        "#{referenceSql,jdbcType=VARCHAR}, ",
        "#{verifyScript,jdbcType=CLOB},#{jsTemplate, jdbcType=VARCHAR}, #{bufferFlag, jdbcType=VARCHAR},#{bigData, jdbcType=VARCHAR},",
        "#{bufferStatus,jdbcType=VARCHAR},#{fieldStatus, jdbcType=VARCHAR},#{logStatus, jdbcType=VARCHAR},#{extractFlag,jdbcType=CHAR},",
        "#{v6,jdbcType=VARCHAR}, #{v7,jdbcType=VARCHAR}, #{v8,jdbcType=VARCHAR}, ",
        "#{v9,jdbcType=VARCHAR}, #{v0,jdbcType=VARCHAR}, #{v4,jdbcType=VARCHAR}, ",
        "#{v5,jdbcType=VARCHAR}, #{createSql, jdbcType=VARCHAR},#{selecteSql, jdbcType=VARCHAR})"
    })
    int insert(DisTemplateInfo record);

    /**
     * Has no annotation; MyBatis runs the XML statement with id insertSelective.
     */
    int insertSelective(DisTemplateInfo record);

    /**
     * Reads one row by id through ResultMapWithBLOBs and returns null when no row has that id.
     * OFFSET_DAY, LAST_DAY and BEGIN_TIME are not selected, so the result map has nothing to fill
     * those properties from.
     */
    @Select({
        "select",
        "TEMPLATE_ID, TEMPLATE_NAME, TABLE_NAME, BUFFER_TABLE_NAME, TARGET_FILTER, INIT_FILTER, ",
        "ADDNEWABLE, DELETEABLE, CAN_FIND_HISTORY, OWNER_DEPT, FREQENCE, ",
        "VERIFY_SP, INST_SUMMARY_TYPES, OWNER_BANK, ",
        "REFERENCE_SQL, VERIFY_SCRIPT,BIG_DATA,BUFFER_FLAG,JS_TEMPLATE,BUFFER_STATUS,FIELD_STATUS,LOG_STATUS,EXTRACT_FLAG,V6, V7, V8, V9, V0, V4, V5,CREATESQL,SELECTESQL,V1,V2,V3",
        "from dis_template_info",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}"
    })
    @ResultMap("ResultMapWithBLOBs")
    DisTemplateInfo selectByPrimaryKey(String templateId);

    /**
     * Has no annotation; MyBatis runs the XML statement with id updateByPrimaryKeySelective.
     */
    int updateByPrimaryKeySelective(DisTemplateInfo record);

    /**
     * Full update that binds VERIFY_SCRIPT as CLOB and also writes OFFSET_DAY, LAST_DAY and
     * BEGIN_TIME, while leaving BIG_DATA, BUFFER_FLAG and JS_TEMPLATE unchanged.
     * selectByPrimaryKey does not read those three day and time columns. A record loaded there and
     * passed here therefore writes whatever those properties hold, and a null clears the column.
     * Every other listed column is overwritten the same way.
     */
    @Update({
        "update dis_template_info",
        "set TEMPLATE_NAME = #{templateName,jdbcType=VARCHAR},",
          "TABLE_NAME = #{tableName,jdbcType=VARCHAR},",
          "BUFFER_TABLE_NAME = #{bufferTableName,jdbcType=VARCHAR},",
          "TARGET_FILTER = #{targetFilter,jdbcType=VARCHAR},",
          "INIT_FILTER = #{initFilter,jdbcType=VARCHAR},",
          "ADDNEWABLE = #{addnewable,jdbcType=VARCHAR},",
          "DELETEABLE = #{deleteable,jdbcType=VARCHAR},",
          "CAN_FIND_HISTORY = #{canFindHistory,jdbcType=VARCHAR},",
          "OWNER_DEPT = #{ownerDept,jdbcType=VARCHAR},",
          "FREQENCE = #{freqence,jdbcType=VARCHAR},",
          "OFFSET_DAY = #{offsetDay,jdbcType=DECIMAL},",
          "LAST_DAY = #{lastDay,jdbcType=DECIMAL},",
          "BEGIN_TIME = #{beginTime,jdbcType=VARCHAR},",
          "VERIFY_SP = #{verifySp,jdbcType=VARCHAR},",
          "INST_SUMMARY_TYPES = #{instSummaryTypes,jdbcType=VARCHAR},",
          "OWNER_BANK = #{ownerBank,jdbcType=VARCHAR},",
          "REFERENCE_SQL = #{referenceSql,jdbcType=VARCHAR},",
          "BUFFER_STATUS = #{bufferStatus,jdbcType=VARCHAR},",
          "FIELD_STATUS = #{fieldStatus,jdbcType=VARCHAR},",
          "LOG_STATUS = #{logStatus,jdbcType=VARCHAR},",
          "EXTRACT_FLAG = #{extractFlag,jdbcType=CHAR},",
          "V6 = #{v6,jdbcType=VARCHAR},",
          "V7 = #{v7,jdbcType=VARCHAR},",
          "V8 = #{v8,jdbcType=VARCHAR},",
          "V9 = #{v9,jdbcType=VARCHAR},",
          "V0 = #{v0,jdbcType=VARCHAR},",
          "V4 = #{v4,jdbcType=VARCHAR},",
          "V5 = #{v5,jdbcType=VARCHAR},",
          "CREATESQL = #{createSql,jdbcType=VARCHAR},",
          "SELECTESQL = #{selecteSql,jdbcType=VARCHAR},",
          "VERIFY_SCRIPT = #{verifyScript,jdbcType=CLOB}",
        "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKeyWithBLOBs(DisTemplateInfo record);

    /**
     * Full update that binds VERIFY_SCRIPT as VARCHAR and writes BIG_DATA, BUFFER_FLAG and
     * JS_TEMPLATE, leaving OFFSET_DAY, LAST_DAY and BEGIN_TIME untouched. Choosing between this
     * and updateByPrimaryKeyWithBLOBs decides which of these column groups a save changes. Returns
     * the updated row count.
     */
    @Update({
            "update dis_template_info",
            "set TEMPLATE_NAME = #{templateName,jdbcType=VARCHAR},",
            "TABLE_NAME = #{tableName,jdbcType=VARCHAR},",
            "BUFFER_TABLE_NAME = #{bufferTableName,jdbcType=VARCHAR},",
            "TARGET_FILTER = #{targetFilter,jdbcType=VARCHAR},",
            "INIT_FILTER = #{initFilter,jdbcType=VARCHAR},",
            "ADDNEWABLE = #{addnewable,jdbcType=VARCHAR},",
            "DELETEABLE = #{deleteable,jdbcType=VARCHAR},",
            "CAN_FIND_HISTORY = #{canFindHistory,jdbcType=VARCHAR},",
            "OWNER_DEPT = #{ownerDept,jdbcType=VARCHAR},",
            "FREQENCE = #{freqence,jdbcType=VARCHAR},",
            "VERIFY_SP = #{verifySp,jdbcType=VARCHAR},",
            "INST_SUMMARY_TYPES = #{instSummaryTypes,jdbcType=VARCHAR},",
            "OWNER_BANK = #{ownerBank,jdbcType=VARCHAR},",
            "REFERENCE_SQL = #{referenceSql,jdbcType=VARCHAR},",
            "BIG_DATA = #{bigData,jdbcType=VARCHAR},",
            "BUFFER_FLAG = #{bufferFlag, jdbcType=VARCHAR},",
            "JS_TEMPLATE = #{jsTemplate, jdbcType = VARCHAR},",
            "BUFFER_STATUS = #{bufferStatus,jdbcType=VARCHAR},",
            "FIELD_STATUS = #{fieldStatus,jdbcType=VARCHAR},",
            "EXTRACT_FLAG = #{extractFlag,jdbcType=CHAR},",
            "V6 = #{v6,jdbcType=VARCHAR},",
            "V7 = #{v7,jdbcType=VARCHAR},",
            "V8 = #{v8,jdbcType=VARCHAR},",
            "V9 = #{v9,jdbcType=VARCHAR},",
            "V0 = #{v0,jdbcType=VARCHAR},",
            "V4 = #{v4,jdbcType=VARCHAR},",
            "V5 = #{v5,jdbcType=VARCHAR},",
            "LOG_STATUS = #{logStatus,jdbcType=VARCHAR},",
            "CREATESQL = #{createSql,jdbcType=VARCHAR},",
            "SELECTESQL = #{selecteSql,jdbcType=VARCHAR},",
            "VERIFY_SCRIPT = #{verifyScript, jdbcType = VARCHAR}",
            "where TEMPLATE_ID = #{templateId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(DisTemplateInfo record);
}
