/*
 * Adds inserts for vine_task_template to the queries inherited from DisTemplateTaskDao, so one
 * mapper covers the reads, deletes and inserts for task templates.
 */
package jes.ioc.dao.dis;

import jes.ioc.entity.dis.DisTemplateTask;

import org.apache.ibatis.annotations.Insert;

public interface DisTemplateTaskMapper extends DisTemplateTaskDao {
    /**
     * WRITE_SCOPE is inserted from the record. The task-status queries compare WRITE_SCOPE with the
     * user id.
     */
    @Insert({
        "insert into vine_task_template (SS_ID, BUS_TYPE, ",
        "TT_ID, TT_NAME, BANK_TREE, ",
        "FREQUENCY, FLOW_ID, ",
        "SCHEDULER_ID, TT_DESC, ",
        "DELAY_BUFFER, WRITE_SCOPE)",
        "values (#{ssId,jdbcType=VARCHAR}, #{busType,jdbcType=VARCHAR}, ",
        "#{ttId,jdbcType=VARCHAR}, #{ttName,jdbcType=VARCHAR}, #{bankTree,jdbcType=VARCHAR}, ",
        "#{frequency,jdbcType=VARCHAR}, #{flowId,jdbcType=VARCHAR}, ",
        "#{schedulerId,jdbcType=VARCHAR}, #{ttDesc,jdbcType=VARCHAR}, ",
        "#{delayBuffer,jdbcType=VARCHAR}, #{writeScope,jdbcType=VARCHAR})"
    })
    int insert(DisTemplateTask record);

    /**
     * This method has no annotation, so its SQL must come from a mapper XML statement with the
     * same id. Without one, MyBatis fails when it is called.
     */
    int insertSelective(DisTemplateTask record);
}
