/*
 * Adds inserts of vine_tt_report links to the delete and count statements inherited from
 * DisTemplateAndTaskRelationDao.
 */
package jes.ioc.dao.dis;

import jes.ioc.entity.dis.DisTemplateAndTaskRelation;

import org.apache.ibatis.annotations.Insert;

/**
 * insert writes all four columns, and the explicit VARCHAR jdbcType lets a null field be bound as
 * SQL NULL.
 */
public interface DisTemplateAndTaskRelationMapper  extends DisTemplateAndTaskRelationDao{

    /**
     * 插入模板任务关系表
     * @param record
     * @return
     */
    @Insert({
        "insert into vine_tt_report (SS_ID, BUS_TYPE, ",
        "TT_ID, REPORT_ID)",
        "values (#{ssId,jdbcType=VARCHAR}, #{busType,jdbcType=VARCHAR}, ",
        "#{ttId,jdbcType=VARCHAR}, #{reportId,jdbcType=VARCHAR})"
    })
    int insert(DisTemplateAndTaskRelation record);

    /**
     * 插入模板任务关系表  
     * @param record
     * @return
     */
    int insertSelective(DisTemplateAndTaskRelation record);

    
}
