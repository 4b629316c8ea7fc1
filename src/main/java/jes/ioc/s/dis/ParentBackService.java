/*
 * Trigger that hands a report's step back to the reporting institution itself, by setting
 * STEP_INST_ID to the row's own INST_ID for the given report, data date and institution.
 */
package jes.ioc.s.dis;

import jes.pub.vine.IActionTrigger;
import jes.subsystem.s.JdbcSupportDAO;
import jes.vine.context.ActionContext;

import org.springframework.stereotype.Service;

/**
 * 功能描述: 上报回报修改状态
 */
@Service
public class ParentBackService implements IActionTrigger {

    @Override
    public int trigger(ActionContext actionContext) {
        String reportId = actionContext.get("reportId").toString();
        String dataDate = actionContext.get("dataDate").toString();
        String instId = actionContext.get("instId").toString();
        String sql = "update dis_task_inst_status set STEP_INST_ID=INST_ID where REPORT_ID=? and DATA_DATE=? and INST_ID=?";

        // Returns the number of status rows changed, which is 0 when none match.
        return JdbcSupportDAO.getJdbcTemplate().update(sql,new Object[]{reportId,dataDate,instId} );
    }
}
