/*
 * Trigger that moves a report's step to the parent of the reporting institution when an action
 * fires. It loads the task by ttId to learn which institution tree to use. It then finds the
 * parent in either the plain institution table or a summary-relation tree, and writes that parent
 * into STEP_INST_ID of the matching status row.
 */
package jes.ioc.s.dis;

import jes.ioc.s.vine.TaskService;
import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;
import jes.vine.context.ActionContext;
import jes.vine.entity.Task;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.stereotype.Service;

/**
 * 功能描述: 上报审核回报修改状态
 */
@Service
public class ParentAuditService implements IActionTrigger {

    @Autowired
    private TaskService taskService;

    @Override
    public int trigger(ActionContext actionContext) {
        // Each of the four context keys must be present, since toString is called directly and a
        // missing key throws NullPointerException.
        String ttId = actionContext.get("ttId").toString();
        String reportId = actionContext.get("reportId").toString();
        String dataDate = actionContext.get("dataDate").toString();
        String instId = actionContext.get("instId").toString();
        Task task = taskService.getTaskByTTId(ttId);
        String bankTree=task.getBankTree();
        String bankTreeType=task.getBankTreeType();
        String parentId=null;
        String sql="";
        // Type "0" uses the plain institution hierarchy, where queryForObject throws if INST_ID
        // has no row. Any other type uses the summary tree named by bankTree, where singleResult
        // gives null for no match and throws for more than one.
        if("0".equals(bankTreeType)){
            sql="select PARENT_INST_ID from jes_inst where INST_ID=? ";
            parentId=JdbcSupportDAO.getJdbcTemplate().queryForObject(sql,new Object[]{instId},String.class);
        }else{
            sql="select SUPERIOR_INST_ID from jes_inst_summary_rela where SUMMARY_TYPE_ID=? and SUBORDINATE_INST_ID=?";
            parentId=DataAccessUtils.singleResult(JdbcSupportDAO.getJdbcTemplate().queryForList(sql,new Object[]{bankTree,instId},String.class));
        }
        // With no parent, the status is left as it is and 0 is returned; otherwise the count of
        // updated rows is returned.
        if(StringUtil.isNotBlank(parentId)) {
            sql = "update dis_task_inst_status set STEP_INST_ID=? where REPORT_ID=? and DATA_DATE=? and INST_ID=?";
            return JdbcSupportDAO.getJdbcTemplate().update(sql,new Object[]{parentId,reportId,dataDate,instId});
        }
        return 0;
    }
}
